package com.zalritro.dv8.matrix;

import gnu.trove.TIntCollection;

import java.util.Collection;

/**
 * This interface provides matrix filter service to an DependencyMatrix.
 *
 */
public interface DependencyMatrixFilterService<V> {
    /**
     * Filter matrix by set of DependencyType.
     *
     * @param matrix Input matrix to be processed.
     * @param depTypes The set of DependencyType based on which to filter the matrix.
     * @return The new matrix that only contain a list of DependencyTypes provided.
     */
    DependencyMatrix<V> filterByDependencyTypes(DependencyMatrix<V> matrix,
                                                Collection<? extends DependencyType> depTypes);

    /**
     *
     * @param matrix matrix with only enabled variable is to be extracted.
     * @return a newly built matrix with only enabled layer.
     */
    DependencyMatrix<V> filterByVariables(FilteredBidiDependencyMatrix<V> matrix);

    /**
     * @param source matrix to filter from.
     * @param enabledVarId list of enabled variable ID.
     * @return a newly built matrix with only enabled layer.
     */
    DependencyMatrix<V> filterByVariables(DependencyMatrix<V> source, TIntCollection enabledVarId);

    /**
     * Takes and returns a whole matrix, where filterStructDep works only on a collection of types.
     * Under DependencyTypeFamily, structural means type family 0.
     */
    DependencyMatrix<V> extractStructMatrix(DependencyMatrix<V> matrix);

    /**
     * Historical means type family 1 under DependencyTypeFamily. A type with family 2 or above
     * passes neither the isStructural nor the isHistorical test.
     */
    DependencyMatrix<V> extractHistoryMatrix(DependencyMatrix<V> matrix);

    /**
     * Filter out all the non-structural dependency types from the collection
     * @param types the collection contains all the types
     * @return the collection contains all the structural dependency type
     */
    Collection<DependencyType> filterStructDep(Collection<DependencyType> types);

    /**
     * Filter out all the non-historical dependency types from the collection
     * @param types the collection contains all the types
     * @return the collection contains all the historical dependency type
     */
    Collection<DependencyType> filterHistoryDep(Collection<DependencyType> types);
}
