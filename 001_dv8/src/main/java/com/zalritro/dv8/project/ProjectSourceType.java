package com.zalritro.dv8.project;

/**
 * project source type.
 */
public final class ProjectSourceType {

    /**
     * Code source.
     */
    public static final String CODE = "code";

    /**
     * Cytoscape source.
     */
    public static final String CYTOSCAPE = "cytoscape";

    /**
     * Xml source.
     */
    public static final String XML = "xml";

    /**
     * Json source.
     */
    public static final String JSON = "json";

    /**
     * Minos source.
     */
    public static final String MINOS = "minos";

    /**
     * Dsm source.
     */
    public static final String DSM = "dsm";

    /**
     * Understand source.
     */
    public static final String UNDERSTAND = "understand";
}
