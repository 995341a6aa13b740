package com.zalritro.dv8.matrix;

import java.util.Set;

/**
 * This service handles condensing a normal DependencyMatrix or BiDi Matrix.
 *
 */
public interface DependencyMatrixCondenseService {

    /**
     * Condenses a matrix.
     *
     * @param matrix the input matrix need to be condensed
     * @return condensed matrix
     */
    <V> DependencyMatrix<Set<V>> condense(DependencyMatrix<V> matrix);

    /**
     * Condenses a bidirectional matrix.
     *
     * @param matrix the input matrix need to be condensed
     * @return condensed matrix
     */
    <V> BidiDependencyMatrix<Set<V>> condense(BidiDependencyMatrix<V> matrix);
}
