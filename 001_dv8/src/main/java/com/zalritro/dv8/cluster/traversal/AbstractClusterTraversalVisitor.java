/*
 * Answers every traversal hook with CONTINUE and does nothing on Clustering exit, so a subclass
 * overrides only the callbacks it needs and everything else is visited.
 */
package com.zalritro.dv8.cluster.traversal;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;

public class AbstractClusterTraversalVisitor implements ClusterTraversalVisitor {
    @Override
    public TraversalVisitResult visitEnter(Clustering root) {
        return TraversalVisitResult.CONTINUE;
    }

    @Override
    public void visitExit(Clustering root) {
    }

    @Override
    public TraversalVisitResult visitEnter(ClusterGroup group) {
        return TraversalVisitResult.CONTINUE;
    }

    @Override
    public TraversalVisitResult visitExit(ClusterGroup group) {
        return TraversalVisitResult.CONTINUE;
    }

    @Override
    public TraversalVisitResult visit(ClusterItem item) {
        return TraversalVisitResult.CONTINUE;
    }
}
