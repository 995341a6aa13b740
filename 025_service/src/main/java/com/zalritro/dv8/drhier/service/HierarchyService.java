/*
 * Computes a Clustering of a dependency matrix's variables under the given options, from either a
 * plain or a bidirectional matrix.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrix;

public interface HierarchyService<Options extends HierarchyServiceOptions> {

  Clustering compute(Options options, DependencyMatrix<String> matrix);

  Clustering compute(Options options, BidiDependencyMatrix<String> matrix);
}
