/*
 * JAXB-bound cell read from the matrix XML. The src and dest attributes fill the two indices, and
 * each depend element adds one XmlDependency, which callers walk through the iterator.
 */
package com.zalritro.dv8.matrix.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One XML matrix cell: its source (row) and target (column) index and its dependencies.
 */
@XmlRootElement(name = "cell", namespace = "http://dv8.zalritro.com/xml/matrix")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlDependencyCell implements Iterable<XmlDependency> {
    @XmlAttribute(name = "src")
    private int sourceIndex;

    @XmlAttribute(name = "dest")
    private int targetIndex;

    /**
     * The list starts empty, so a cell read with no depend elements iterates over nothing.
     */
    @XmlElement(name = "depend", namespace = "http://dv8.zalritro.com/xml/matrix")
    private List<XmlDependency> dependencies = new ArrayList<>();

    public int getSourceIndex() {
        return sourceIndex;
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    @Override
    public Iterator<XmlDependency> iterator() {
        return dependencies.iterator();
    }
}
