/*
 * Base for hierarchy services that holds the weight merge function and the condense service used
 * by processors. Plain matrix input is converted to bidirectional form and passed to the
 * bidirectional compute overload that subclasses supply. The default merger adds weights.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;
import com.zalritro.dv8.matrix.internal.SimpleBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixCondenseService;

import java.util.function.DoubleBinaryOperator;

/**
 * Abstract implementation of the hierarchy service API.
 *
 */
abstract class AbstractHierarchyService<Options extends HierarchyServiceOptions> implements HierarchyService<Options> {
  
  protected final DoubleBinaryOperator weightMerger;
  protected DependencyMatrixCondenseService condenseMatrixService;
  
  AbstractHierarchyService() {
    // The cast selects the weight-merger constructor, so Double::sum is read as the
    // weight-combining function.
    this((DoubleBinaryOperator) Double::sum);
  }

  AbstractHierarchyService(DependencyMatrixCondenseService condenseMatrixService) {
    this(Double::sum, condenseMatrixService);
  }
  
  AbstractHierarchyService(DoubleBinaryOperator weightMerger) {
    // The condense service gets the same merger, so weights are combined the same way when
    // condensing and when building the hierarchy.
    this(weightMerger, new SimpleDependencyMatrixCondenseService(weightMerger));
  }

  AbstractHierarchyService(DoubleBinaryOperator weightMerger, DependencyMatrixCondenseService condenseMatrixService) {
    this.weightMerger = weightMerger;
    this.condenseMatrixService = condenseMatrixService;
  }

  @Override
  public Clustering compute(Options options, DependencyMatrix<String> source) {
    // Only SimpleDependencyMatrix can be converted; any other implementation throws
    // UnsupportedOperationException.
    if (!(source instanceof SimpleDependencyMatrix)) {
      throw new UnsupportedOperationException();
    }
    
    @SuppressWarnings("unchecked")
    SimpleDependencyMatrix<String> simple = (SimpleDependencyMatrix<String>) source;
    
    return compute(options, SimpleBidiDependencyMatrix.from(simple));
  }
}
