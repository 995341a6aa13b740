/*
 * Declares one operation that takes a dependency matrix, its current clustering and a collection
 * of cluster groups, and returns a resulting matrix.
 */
package com.zalritro.dv8.core;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.DependencyMatrix;

import java.util.Collection;

public interface DependencyMatrixReclusterService<V> {
    DependencyMatrix<V> process(DependencyMatrix<V> matrix, Clustering currentClustering, Collection<ClusterGroup> groups);
}
