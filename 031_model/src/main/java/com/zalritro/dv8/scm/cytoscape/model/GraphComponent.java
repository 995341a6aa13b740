/*
 * Abstract JAXB base for labelled graph elements, mapping a label attribute, XGMML "att" children
 * and any other child elements. Getters return read-only views, so changes go through addAttribute
 * or the setters.
 */
package com.zalritro.dv8.scm.cytoscape.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;

/**
 * JAXB binds the annotated fields directly, not the getters and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class GraphComponent {

  @XmlAttribute private String label;

  @XmlElement(name = "att", namespace = XmlConstants.DEFAULT_NAMESPACE)
  private List<AttributeElement> attributes = new ArrayList<>();

  /**
   * Holds each child element that the "att" mapping does not match.
   */
  @XmlAnyElement private List<Object> children = new ArrayList<>();

  protected GraphComponent() {
    this(null);
  }

  protected GraphComponent(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(final String label) {
    this.label = label;
  }

  public List<AttributeElement> getAttributes() {
    return Collections.unmodifiableList(attributes);
  }

  public void setAttributes(final List<AttributeElement> attributes) {
    this.attributes = attributes;
  }

  /**
   * Returns the first attribute with an equal name, or null if none matches; a null name matches
   * an attribute whose name is null.
   */
  public AttributeElement getAttribute(final String name) {
    return attributes.stream().filter(a -> StringUtils.equals(name, a.getName())).findFirst().orElse(null);
  }

  public void addAttribute(AttributeElement attr) {
    attributes.add(attr);
  }

  public List<Object> getChildren() {
    return Collections.unmodifiableList(children);
  }

  public void setChildren(final List<Object> children) {
    this.children = children;
  }
}
