/*
 * Maps a list of variable names to and from XML through JAXB, with each name as a variable element
 * in the matrix namespace. Field access binds the list directly. A null list, as when no elements
 * were set, is handled as empty by both size and iterator.
 */
package com.zalritro.dv8.matrix.internal;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "variables", namespace = "http://dv8.zalritro.com/xml/matrix")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlVariableList implements Iterable<String> {
    @XmlElement(name = "variable", namespace = "http://dv8.zalritro.com/xml/matrix")
    private List<String> variables;

    public List<String> getVariables() {
        return variables;
    }

    /**
     * The given list is stored as is, not copied, so later changes to it show through this object.
     */
    public void setVariables(List<String> strings) {
        this.variables = strings;
    }

    public int size() {
        return variables == null ? 0 : variables.size();
    }

    @Override
    public Iterator<String> iterator() {
        if (variables == null) {
            return Collections.<String>emptyList().iterator();
        } else {
            return variables.iterator();
        }
    }
}
