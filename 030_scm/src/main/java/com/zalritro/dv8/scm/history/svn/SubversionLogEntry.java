package com.zalritro.dv8.scm.history.svn;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A subversion log entry.
 *
 * One logentry element of the {@code svn log --xml -v} output
 *
 * <pre>
 * {@code
 *  <logentry revision="2">
 *   <author>alice</author>
 *   <date>2020-01-02T10:11:12.123456Z</date>
 *   <paths>
 *    <path kind="file" action="M">/trunk/src/A.java</path>
 *   </paths>
 *   <msg>PROJ-1 fix</msg>
 *  </logentry>
 * }
 * </pre>
 *
 * The date is read through the package's OffsetDateTime adapter.
 */
@XmlRootElement(
        name = "logentry"
)
@XmlAccessorType(XmlAccessType.FIELD)
public class SubversionLogEntry {

    @XmlAttribute(
            name = "revision",
            required = true
    )
    private String revision;
    @XmlElement(
            name = "author"
    )
    private String author;
    @XmlElement(
            name = "date"
    )
    private OffsetDateTime date;
    @XmlElement(
            name = "msg"
    )
    private String message;
    @XmlElementWrapper(
            name = "paths"
    )
    @XmlElement(
            name = "path"
    )
    private List<SubversionLogPath> paths = new ArrayList<>();

    public SubversionLogEntry() {
    }

    public String getRevision() {
        return this.revision;
    }

    public String getAuthor() {
        return this.author;
    }

    public OffsetDateTime getDate() {
        return this.date;
    }

    public String getMessage() {
        return this.message;
    }

    public List<SubversionLogPath> getPaths() {
        return this.paths;
    }
}
