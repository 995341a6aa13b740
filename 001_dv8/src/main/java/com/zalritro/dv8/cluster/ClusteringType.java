/*
 * Enumerates three clustering kinds: NAMESPACE, DRH and CUSTOM.
 */
package com.zalritro.dv8.cluster;

public enum ClusteringType {

    NAMESPACE, DRH, CUSTOM
}
