package com.zalritro.dv8.matrix;

import java.util.Collection;

/**
 * This interface merge multiple dependency matrix together.
 *
 */
public interface MergeDependencyMatrixService<V> {
    /**
     * Merge a collection of dependency matrix together.
     * @param matrixList the dependency matrix list need to be merged.
     * @return a merged matrix
     */
    DependencyMatrix<V> merge(Collection<DependencyMatrix<V>> matrixList);

    /**
     * Merge two dependency matrix.
     * @param m1 dependency matrix one
     * @param m2 dependency matrix two
     * @return the merged matrix.
     */
    DependencyMatrix<V> merge(DependencyMatrix<V> m1, DependencyMatrix<V> m2);

}
