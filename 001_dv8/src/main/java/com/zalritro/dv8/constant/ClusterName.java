/*
 * Holds cluster naming constants: the "/" separator between nested names, the dr-hier and
 * namespace cluster names, Isolated and Control module names, and L and M prefixes.
 */
package com.zalritro.dv8.constant;

public final class ClusterName {
    public static final String NAME_NESTING_SEPARATOR = "/";

    public static final String DRH_CLUSTER_NAME = "dr-hier";
    public static final String NSP_CLUSTER_NAME = "namespace";
    public static final String DEFAULT_ISOLATED_MODULES_NAME = "Isolated";
    public static final String DEFAULT_CONTROL_MODULES_NAME = "Control";

    public static final String LAYER_PREFIX_NAME = "L";
    public static final String MODULE_PREFIX_NAME = "M";

    protected ClusterName() {

    }
}
