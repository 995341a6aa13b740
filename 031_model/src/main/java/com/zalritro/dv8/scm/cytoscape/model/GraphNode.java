package com.zalritro.dv8.scm.cytoscape.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A graph {@code node} element; its id is what edges refer to in their source and target.
 */
@XmlRootElement(name = "node", namespace = XmlConstants.DEFAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
public class GraphNode extends GraphComponent {

  @XmlAttribute private String id;

  public String getId() {
    return id;
  }
}
