/*
 * Lays out one level of a strict hierarchy over the enabled condensed nodes of a view, adding
 * layer and module groups under the cluster parent and forking a task for each module that
 * qualifies. All tasks of one tree share an executor. Each child gets its parent's local semaphore
 * as its parent lock and releases one permit when it ends. The parent waits for as many permits as
 * it forked, then calls get on each future so that a child's failure reaches the caller.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterParent;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;
import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleFilteredBidiDependencyMatrix;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The strict recursive hierarchy of one module of the condensed matrix: the module's condensed
 * nodes (strongly connected blocks) are never split. A level is laid out as in
 * {@link RecursiveHierarchyTask}, on the nodes of the filtered view; isolated nodes form a last
 * module of the last layer. A module with more than {@code minModuleSize} variables and
 * dependencies among its nodes is processed again by a task forked onto the same executor, below
 * {@code recursionLimit} and when the {@code recursionPredicate}, if set, accepts its view. A module
 * of a single node that is not isolated goes to a group named by {@code controlModulesName} when
 * the selector chooses it. The parent lock is released once when the task ends, after its forks.
 */
public class StrictModuleHierarchyTask implements Runnable {

   private static final Logger logger = LogManager.getLogger(StrictModuleHierarchyTask.class);

   /**
    * A child gets its parent's depth plus one. Recursion stops once depth reaches recursionLimit.
    */
   private final int depth;
   private final DependencyMatrixCondenseService condenseService;
   private final DoubleBinaryOperator weightMerger;
   private final RecursiveStrictHierarchyServiceOptions options;
   private final VariableSelector<Object> controlModuleSelector;

   /**
    * This is shared by the whole tree. It must be set before run whenever some module can qualify
    * for recursion, since populate submits children to it.
    */
   private ExecutorService executor;
   /**
    * This must be set before run, because it is released in the finally block of every run,
    * including a failed one.
    */
   private Semaphore parentLock;
   /**
    * Node indices in the filtered view and in every module view refer to this matrix, and each
    * node holds the set of variable names condensed into it.
    */
   private BidiDependencyMatrix<Set<String>> condensedMatrix;
   private FilteredBidiDependencyMatrix<Set<String>> filteredMatrix;
   private ClusterParent clusterParent;

   public StrictModuleHierarchyTask(int depth, DependencyMatrixCondenseService condenseService,
         DoubleBinaryOperator weightMerger, RecursiveStrictHierarchyServiceOptions options,
         VariableSelector<Object> controlModuleSelector) {
      this.depth = depth;
      this.condenseService = condenseService;
      this.weightMerger = weightMerger;
      this.options = options;
      this.controlModuleSelector = controlModuleSelector;
   }

   public void setExecutor(ExecutorService executor) {
      this.executor = executor;
   }

   public void setParentLock(Semaphore parentLock) {
      this.parentLock = parentLock;
   }

   public void setCondensedMatrix(BidiDependencyMatrix<Set<String>> condensedMatrix) {
      this.condensedMatrix = condensedMatrix;
   }

   public void setFilteredMatrix(FilteredBidiDependencyMatrix<Set<String>> filteredMatrix) {
      this.filteredMatrix = filteredMatrix;
   }

   public void setClusterParent(ClusterParent clusterParent) {
      this.clusterParent = clusterParent;
   }

   @Override
   public void run() {
      // The lock is local to this run. Each forked child receives it as its parent lock, so it
      // collects one permit per finished child.
      var lock = new Semaphore(0);
      List<Future<?>> forks = new ArrayList<>();

      try {
         populate(lock, forks);

         logger.trace("Waiting for {} child tasks at depth {}", forks.size(), depth);
         // With three forks this waits, at most for the timeout, until three permits are released.
         // The get calls then rethrow the cause of a failed child.
         lock.tryAcquire(forks.size(), options.getTimeoutSeconds(), TimeUnit.SECONDS);
         for (var fork : forks) {
            fork.get();
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      } catch (ExecutionException e) {
         throw new IllegalStateException(e.getCause());
      } finally {
         // Releasing here even on failure lets the parent's permit count still reach its number of
         // forks.
         parentLock.release();
      }
   }

   private void populate(Semaphore lock, List<Future<?>> forks) {
      // The nodes are sorted by condensed index, which is also the rank passed to computeLayers,
      // so modules and their nodes come out in index order.
      int[] nodes = filteredMatrix.getEnabledVariableIndices().toArray();
      Arrays.sort(nodes);
      if (nodes.length == 0) {
         return;
      }

      TIntSet isolated = AbstractHierarchyProcessor.findIsolatedModules(TIntArrayList.wrap(nodes).iterator(),
            filteredMatrix);
      String prefix = RecursiveHierarchyTask.prefixFor(clusterParent);

      // A single node with a dependency cannot be split further. An empty selection puts its
      // variables straight into the parent, with no group around them.
      if (nodes.length == 1 && isolated.isEmpty()) {
         if (controlModuleSelector.select(filteredMatrix).isEmpty()) {
            addItems(clusterParent, nodes);
         } else {
            var controlGroup = new ClusterGroup(prefix + options.getControlModulesName());
            clusterParent.add(controlGroup);
            addItems(controlGroup, nodes);
         }
         return;
      }

      List<List<int[]>> layers = RecursiveHierarchyTask.computeLayers(filteredMatrix, nodes, isolated,
            options.isMergingConceptualModules(), weightMerger, node -> node);

      ClusterGroup layerGroup = null;
      for (int l = 0; l < layers.size(); l++) {
         layerGroup = new ClusterGroup(prefix + AbstractHierarchyProcessor.layerNameFor(l));
         clusterParent.add(layerGroup);

         int moduleNum = 0;
         for (int[] module : layers.get(l)) {
            ClusterGroup moduleGroup = new ClusterGroup(
                  AbstractHierarchyProcessor.moduleNameFor(layerGroup.getName(), moduleNum++));
            layerGroup.add(moduleGroup);

            // The view keeps the whole condensed matrix and enables only the module's nodes.
            FilteredBidiDependencyMatrix<Set<String>> moduleView = new SimpleFilteredBidiDependencyMatrix<>(
                  condensedMatrix);
            moduleView.enableAllVariables(TIntArrayList.wrap(module));
            Predicate<FilteredBidiDependencyMatrix<Set<String>>> predicate = options.getRecursionPredicate();

            // sizeOf counts variables, not nodes. A module of two nodes holding three and two
            // variables has size 5, so it recurses only when minModuleSize is below 5.
            if (sizeOf(module) > options.getMinModuleSize() && depth < options.getRecursionLimit()
                  && RecursiveHierarchyTask.hasInnerDependency(moduleView)
                  && (predicate == null || predicate.test(moduleView))) {
               var task = new StrictModuleHierarchyTask(depth + 1, condenseService, weightMerger, options,
                     controlModuleSelector);
               task.setExecutor(executor);
               task.setParentLock(lock);
               task.setCondensedMatrix(condensedMatrix);
               task.setFilteredMatrix(moduleView);
               task.setClusterParent(moduleGroup);
               // Children are always submitted to the executor, never run inline, whatever the
               // depth.
               forks.add(executor.submit(task));
            } else {
               addItems(moduleGroup, module);
            }
         }
      }

      if (!isolated.isEmpty()) {
         // No layer exists when every node was isolated, so the isolated nodes get a module in
         // layer 0.
         if (layerGroup == null) {
            layerGroup = new ClusterGroup(prefix + AbstractHierarchyProcessor.layerNameFor(0));
            clusterParent.add(layerGroup);
         }
         // The number comes from the layer group's current size, so this module is named after the
         // modules already in that layer.
         var isolatedModule = new ClusterGroup(
               AbstractHierarchyProcessor.moduleNameFor(layerGroup.getName(), layerGroup.size()));
         layerGroup.add(isolatedModule);
         int[] isolatedNodes = isolated.toArray();
         // The isolated set has no fixed order, and sorting keeps the output independent of it.
         Arrays.sort(isolatedNodes);
         addItems(isolatedModule, isolatedNodes);
      }
   }

   /**
    * This is the total number of variables across the given condensed nodes.
    */
   private int sizeOf(int[] nodes) {
      int size = 0;
      for (int node : nodes) {
         size += condensedMatrix.getVariable(node).size();
      }
      return size;
   }

   /**
    * The variables of the nodes in node order, each node's variables sorted by name.
    */
   private void addItems(ClusterParent parent, int[] nodes) {
      for (int node : nodes) {
         // The TreeSet orders each node's names, because the node's own set has no fixed order.
         for (String name : new TreeSet<>(condensedMatrix.getVariable(node))) {
            parent.add(new ClusterItem(name));
         }
      }
   }
}
