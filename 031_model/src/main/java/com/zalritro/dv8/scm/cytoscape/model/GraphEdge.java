/*
 * Binds an edge element of the graph namespace through its fields; source and target keep the
 * attribute strings as given, to be matched against GraphNode ids.
 */
package com.zalritro.dv8.scm.cytoscape.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A graph {@code edge} element; source and target hold node ids.
 */
@XmlRootElement(name = "edge", namespace = XmlConstants.DEFAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
public class GraphEdge extends GraphComponent {

  /**
   * JAXB leaves this null when the element has no source attribute, as no default is set.
   */
  @XmlAttribute private String source;

  @XmlAttribute private String target;

  public String getSource() {
    return source;
  }

  public String getTarget() {
    return target;
  }
}
