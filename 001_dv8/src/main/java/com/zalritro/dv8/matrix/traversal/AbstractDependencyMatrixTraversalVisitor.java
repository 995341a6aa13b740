package com.zalritro.dv8.matrix.traversal;

/**
 * the default implementation of {@link DependencyMatrixTraversalVisitor}.
 *
 * @param <V> variable type
 */
public class AbstractDependencyMatrixTraversalVisitor<V> implements DependencyMatrixTraversalVisitor<V> {

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.matrix.traversal.DependencyMatrixTraversalVisitor#visitEnter(int, java.lang.Object)
     */
    @Override
    public TraversalVisitResult visitEnter(int index, V variable) {
        // Returning CONTINUE from both hooks means a subclass that overrides only one hook still
        // visits every reachable neighbor.
        return TraversalVisitResult.CONTINUE;
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.matrix.traversal.DependencyMatrixTraversalVisitor#visitExit(int, java.lang.Object)
     */
    @Override
    public TraversalVisitResult visitExit(int index, V variable) {
        return TraversalVisitResult.CONTINUE;
    }
}
