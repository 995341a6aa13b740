/*
 * Callback pair for handling group and item nodes separately.
 */
package com.zalritro.dv8.cluster;

public interface ClusterVisitor {

    void visit(ClusterGroup group);

    void visit(ClusterItem item);
}
