package com.zalritro.dv8.scm.history;

import static javax.xml.bind.annotation.XmlAccessType.FIELD;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Specifies a path changed by a history entry, with its kind, its action and the lines it added and
 * deleted (null where the version control system gives no count).
 */
@XmlAccessorType(FIELD)
public class HistoryPath {
  /**
   * Kind of path, bound to Subversion's kind attribute.
   */
  @XmlEnum
  public enum Type {
    @XmlEnumValue("file")
    FILE,
    @XmlEnumValue("dir")
    DIRECTORY
  }

  /**
   * Action on a path, bound to Subversion's action attribute.
   */
  @XmlEnum
  public enum Action {
    @XmlEnumValue("A")
    ADDED,
    @XmlEnumValue("M")
    MODIFIED,
    @XmlEnumValue("D")
    DELETED,
    @XmlEnumValue("R")
    REPLACED
  }

  @XmlAttribute
  @JsonProperty
  private String path;
  @XmlAttribute
  @JsonProperty
  private Type type;
  @XmlAttribute
  @JsonProperty
  private Action action;
  @XmlAttribute(name = "lines-added")
  @JsonProperty("lines-added")
  private Integer linesAdded;
  @XmlAttribute(name = "lines-deleted")
  @JsonProperty("lines-deleted")
  private Integer linesDeleted;

  public String getPath() {
    return path;
  }

  public void setPath(final String path) {
    this.path = path;
  }

  public Type getType() {
    return type;
  }

  public void setType(final Type type) {
    this.type = type;
  }

  public Action getAction() {
    return action;
  }

  public void setAction(final Action action) {
    this.action = action;
  }

  public Integer getLinesAdded() {
    return linesAdded;
  }

  public void setLinesAdded(final Integer linesAdded) {
    this.linesAdded = linesAdded;
  }

  public Integer getLinesDeleted() {
    return linesDeleted;
  }

  public void setLinesDeleted(final Integer linesDeleted) {
    this.linesDeleted = linesDeleted;
  }

  @Override
  public String toString() {
    return String.format("[path:%s]", path);
  }
}
