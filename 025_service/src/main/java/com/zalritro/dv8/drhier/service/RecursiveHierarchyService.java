/*
 * Builds a hierarchy clustering from a compacted dependency matrix by running one recursive task
 * over a filtered view that starts with every variable enabled. compute prepares that view and a
 * name-to-index lookup. It hands them, together with the original matrix and an empty root
 * Clustering, to a RecursiveHierarchyTask and runs the task on the calling thread. It then names
 * the root and shuts down any executor the task created. The control-module selector defaults to a
 * max-outgoing selector and can be swapped through a package-private setter.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.drhier.service.selector.VariableSelectors;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;
import com.zalritro.dv8.matrix.internal.SimpleFilteredBidiDependencyMatrix;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.function.DoubleBinaryOperator;

import org.springframework.stereotype.Service;

@Licensed("dv8.dr-hier")
@Service
public class RecursiveHierarchyService extends AbstractHierarchyService<RecursiveHierarchyServiceOptions> {

   private VariableSelector<Object> controlModuleSelector = VariableSelectors.maxOutgoing();

   public RecursiveHierarchyService() {
   }

   public RecursiveHierarchyService(DependencyMatrixCondenseService condenser) {
      super(condenser);
   }

   RecursiveHierarchyService(DoubleBinaryOperator merger) {
      super(merger);
   }

   RecursiveHierarchyService(DoubleBinaryOperator merger, DependencyMatrixCondenseService condenser) {
      super(merger, condenser);
   }

   /**
    * Only later compute calls see the new selector, because each call passes the current value
    * into a fresh task.
    */
   void setControlModuleSelector(VariableSelector<Object> controlModuleSelector) {
      this.controlModuleSelector = controlModuleSelector;
   }

   @Override
   public Clustering compute(RecursiveHierarchyServiceOptions options, BidiDependencyMatrix<String> compactedCopy) {
      // The loop below enables every index from 0 to getSize() minus 1, so the task starts from
      // the full matrix rather than an empty view.
      var filteredMatrix = new SimpleFilteredBidiDependencyMatrix(compactedCopy);
      for (int i = 0; i < compactedCopy.getSize(); i++) {
         filteredMatrix.enableVariable(i);
      }
      // maps each variable name to its index in the original matrix
      TObjectIntMap<String> variablesLookup = new TObjectIntHashMap<>();
      // Indices follow the iteration order of getVariables(); with variables [a, b, c] the lookup
      // is a=0, b=1, c=2.
      int varindex = 0;
      for (var variable : compactedCopy.getVariables()) {
         variablesLookup.put(variable, varindex++);
      }
      var root = new Clustering();
      var task = new RecursiveHierarchyTask(condenseMatrixService, weightMerger, options, controlModuleSelector);
      task.setVariableIndexLookup(variablesLookup);
      task.setOriginalMatrix(compactedCopy);
      task.setFilteredMatrix(filteredMatrix);
      task.setClusterParent(root);
      // run() is called directly, so the whole recursion is finished or has thrown before the root
      // is named and returned.
      task.run();
      root.setName("dr-hier");
      // The executor is read only after run() returns, and a null means the task never created
      // one, so there is nothing to shut down.
      var exec = task.getExecutor();
      if (exec != null) {
         exec.shutdown();
      }
      return root;
   }
}
