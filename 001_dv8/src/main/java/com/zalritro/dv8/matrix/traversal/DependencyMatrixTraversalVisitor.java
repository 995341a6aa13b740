package com.zalritro.dv8.matrix.traversal;

/**
 * the matrix traversal's visitor.
 * @param <V> variable type
 */
public interface DependencyMatrixTraversalVisitor<V> {

    /**
     * enter variable.
     * @param index variable index
     * @param variable the variable
     * @return the traversal visit result enum
     */
    TraversalVisitResult visitEnter(int index, V variable);

    /**
     * exit variable.
     * @param index variable index
     * @param variable the variable
     * @return the traversal visit result enum
     */
    TraversalVisitResult visitExit(int index, V variable);

}
