/*
 * Entry point for strict recursive hierarchies: every compute call builds a fresh
 * RecursiveStrictHierarchyProcessor from the service's merger, condenser and control-module
 * selector and returns its clustering. The service therefore keeps no per-call state beyond the
 * selector.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.drhier.service.selector.VariableSelectors;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;

import java.util.function.DoubleBinaryOperator;

public class RecursiveStrictHierarchyService extends AbstractHierarchyService<RecursiveStrictHierarchyServiceOptions> {

   /**
    * The default uses the strict max-outgoing variant, unlike the non-strict service.
    */
   private VariableSelector<Object> controlModuleSelector = VariableSelectors.strictMaxOutgoing();

   public RecursiveStrictHierarchyService() {
   }

   public RecursiveStrictHierarchyService(DependencyMatrixCondenseService condenser) {
      super(condenser);
   }

   RecursiveStrictHierarchyService(DoubleBinaryOperator merger) {
      super(merger);
   }

   RecursiveStrictHierarchyService(DoubleBinaryOperator merger, DependencyMatrixCondenseService condenser) {
      super(merger, condenser);
   }

   void setControlModuleSelector(VariableSelector<Object> controlModuleSelector) {
      this.controlModuleSelector = controlModuleSelector;
   }

   @Override
   public Clustering compute(RecursiveStrictHierarchyServiceOptions options, BidiDependencyMatrix<String> compactedCopy) {
      // The processor, and the thread pool it creates, belong to this one call only.
      return new RecursiveStrictHierarchyProcessor(weightMerger, condenseMatrixService, options,
            controlModuleSelector, compactedCopy).compute();
   }
}
