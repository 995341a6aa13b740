/*
 * Declares traversal callbacks: enter and exit for the root Clustering and each group, and one
 * visit per item; only the root exit returns no result.
 */
package com.zalritro.dv8.cluster.traversal;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;

public interface ClusterTraversalVisitor {
    TraversalVisitResult visitEnter(Clustering root);
    void visitExit(Clustering root);

    TraversalVisitResult visitEnter(ClusterGroup group);
    TraversalVisitResult visitExit(ClusterGroup group);

    TraversalVisitResult visit(ClusterItem item);
}
