package com.zalritro.dv8.scm.cytoscape.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An {@code att} element: a named value attached to the graph, a node or an edge.
 */
@XmlRootElement(name = "att", namespace = XmlConstants.DEFAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
public class AttributeElement {

  @XmlAttribute private String name;

  @XmlAttribute private String value;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
