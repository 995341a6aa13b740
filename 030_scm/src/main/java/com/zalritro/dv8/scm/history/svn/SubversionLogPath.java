/*
 * Maps one path element of Subversion's XML log onto a Java object through JAXB field access. The
 * kind and action attributes become the type and action enums, and the element text becomes the
 * path. The no-argument constructor lets JAXB create an instance before it fills the fields. The
 * setters let callers build or change an instance by hand.
 */
package com.zalritro.dv8.scm.history.svn;

import com.zalritro.dv8.scm.history.HistoryPath;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A subversion log path.
 *
 * The SVN path element
 *
 * <pre>
 * {@code
 *  <path copyfrom-rev="120" action="A" kind="file" copyfrom-path="/depend/trunk/dependenc/src/main/java/pt/ist/fenixframework/dap/DomainRootInitializer.java">pt/ist/fenixframework/dap/DomainRootInitializer.java
 * </path>
 *
 * }
 * </pre>
 */
@XmlRootElement(
        name = "path"
)
@XmlAccessorType(XmlAccessType.FIELD)
public class SubversionLogPath {

    /**
     * Read from the kind attribute, whose text must map to a HistoryPath.Type value.
     */
    @XmlAttribute(
            name = "kind",
            required = true
    )
    private HistoryPath.Type type;
    @XmlAttribute(
            name = "action",
            required = true
    )
    private HistoryPath.Action action;
    /**
     * Takes the element's text content, which is the changed path itself.
     */
    @XmlValue
    private String path;

    /**
     * All fields start null until JAXB or the setters fill them.
     */
    public SubversionLogPath() {
        this(null, null, null);
    }

    public SubversionLogPath(final HistoryPath.Type type, final HistoryPath.Action action, final String path) {
        this.type = type;
        this.action = action;
        this.path = path;
    }

    public HistoryPath.Type getType() {
        return this.type;
    }

    public void setType(final HistoryPath.Type type) {
        this.type = type;
    }

    public HistoryPath.Action getAction() {
        return this.action;
    }

    public void setAction(final HistoryPath.Action action) {
        this.action = action;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(final String path) {
        this.path = path;
    }


}
