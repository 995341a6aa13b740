/*
 * Computes a simple, single-threaded hierarchy by creating a fresh SimpleHierarchyProcessor per
 * compute call, using the service's merger and condenser. No control-module selector is involved.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;

import java.util.function.DoubleBinaryOperator;

import org.springframework.stereotype.Service;

@Licensed("dv8.dr-hier")
@Service
public class SimpleHierarchyService extends AbstractHierarchyService<HierarchyServiceOptions> {

   public SimpleHierarchyService() {
   }

   public SimpleHierarchyService(DependencyMatrixCondenseService condenser) {
      super(condenser);
   }

   SimpleHierarchyService(DoubleBinaryOperator merger) {
      super(merger);
   }

   SimpleHierarchyService(DoubleBinaryOperator merger, DependencyMatrixCondenseService condenser) {
      super(merger, condenser);
   }

   @Override
   public Clustering compute(HierarchyServiceOptions options, BidiDependencyMatrix<String> compactedCopy) {

      // Processors are never reused, so concurrent compute calls do not share layout state.
      return new SimpleHierarchyProcessor(weightMerger, condenseMatrixService, options, compactedCopy).compute();
   }
}
