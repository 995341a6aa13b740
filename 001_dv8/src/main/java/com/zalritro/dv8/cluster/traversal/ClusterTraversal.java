/*
 * Walks a Clustering depth first, reporting each group and item to a ClusterTraversalVisitor whose
 * returned TraversalVisitResult steers the walk. Top-level components go through accept into one
 * private TraversalVisitor, which recurses into groups and keeps the latest result in a field that
 * each loop reads back after every child. Exits run after children unless the walk was terminated.
 * A null root, visitor or hook result raises NullPointerException.
 */
package com.zalritro.dv8.cluster.traversal;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterVisitor;
import com.zalritro.dv8.cluster.Clustering;

public class ClusterTraversal {

    public ClusterTraversal() {
    }

    public void traverse(Clustering root, ClusterTraversalVisitor visitor) {
        if (root == null || visitor == null)
            throw new NullPointerException();
        TraversalVisitResult strategy = visitor.visitEnter(root);
        if (strategy == null)
            throw new NullPointerException();
        // TERMINATE from the root enter skips both the children and visitExit(root), while
        // SKIP_CHILDREN still reaches visitExit.
        if (strategy != TraversalVisitResult.TERMINATE) {
            strategy = traverseClusteringChildren(root, visitor, strategy);
            if (strategy != TraversalVisitResult.TERMINATE)
                visitor.visitExit(root);
        }
    }

    private TraversalVisitResult traverseClusteringChildren(Clustering root, ClusterTraversalVisitor visitor, TraversalVisitResult startingStrategy) {
        // Only SKIP_CHILDREN short-circuits here, and a root with no components returns the
        // starting strategy unchanged.
        if (startingStrategy == TraversalVisitResult.SKIP_CHILDREN)
            return startingStrategy;
        TraversalVisitResult strategy = startingStrategy;
        TraversalVisitor traversal = new TraversalVisitor(visitor);
        for (ClusterComponent component : root) {
            component.accept(traversal);
            strategy = traversal.getVisitResult();
            // For a group, the value read here comes from its visitExit, so a SKIP_SIBLINGS from
            // inside that group does not end this loop.
            if (strategy == TraversalVisitResult.SKIP_SIBLINGS || strategy == TraversalVisitResult.TERMINATE)
                break;
        }
        return strategy;
    }

    /**
     * Traverse only cluster object all children then exit.
     */
    public void traverse(ClusterComponent root, ClusterTraversalVisitor visitor) {
        if (root == null || visitor == null)
            throw new NullPointerException();
        // No Clustering enter or exit hooks run and the final result is discarded, so TERMINATE
        // only stops the walk below this component.
        TraversalVisitor traversal = new TraversalVisitor(visitor);
        root.accept(traversal);
    }

    private final static class TraversalVisitor implements ClusterVisitor {
        TraversalVisitor(ClusterTraversalVisitor visitor) {
            this.visitor = visitor;
        }

        private final ClusterTraversalVisitor visitor;
        private TraversalVisitResult visitResult;

        public TraversalVisitResult getVisitResult() {
            return this.visitResult;
        }

        @Override
        public void visit(ClusterGroup group) {
            this.visitResult = this.visitor.visitEnter(group);
            verifyVisitResult();
            if (this.visitResult == TraversalVisitResult.TERMINATE) {
                return;
            }
            if (this.visitResult != TraversalVisitResult.SKIP_CHILDREN) {
                for (ClusterComponent child : group) {
                    child.accept(this);
                    // Example: children A, B, C with B returning SKIP_SIBLINGS leaves C unvisited,
                    // yet visitExit(group) still runs and its result replaces B's.
                    if (this.visitResult == TraversalVisitResult.SKIP_SIBLINGS || this.visitResult == TraversalVisitResult.TERMINATE) {
                        break;
                    }
                }
            }
            if (this.visitResult != TraversalVisitResult.TERMINATE) {
                this.visitResult = this.visitor.visitExit(group);
                verifyVisitResult();
            }
        }

        @Override
        public void visit(ClusterItem item) {
            this.visitResult = this.visitor.visit(item);
            verifyVisitResult();
        }

        private void verifyVisitResult() {
            if (this.visitResult == null)
                throw new NullPointerException();
        }
    }

}
