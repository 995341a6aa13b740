package com.zalritro.dv8.scm.cytoscape.model;

/**
 * Constants for the cytoscape specific JAXB models
 */
public final class XmlConstants {

    /**
     * Attribute elements bind only when documents use exactly this namespace URI.
     */
    public static final String DEFAULT_NAMESPACE = "http://www.cs.rpi.edu/XGMML";

    private XmlConstants() {}
}
