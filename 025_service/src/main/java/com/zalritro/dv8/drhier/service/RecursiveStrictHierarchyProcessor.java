/*
 * Lays out a strict recursive hierarchy. Isolated modules, minimal elements and regions are found
 * over every index of the condensed matrix. populateClustering then builds layer groups and
 * submits one StrictModuleHierarchyTask per module to a cached thread pool. Each task receives its
 * own filtered view holding that module's region contents, plus the shared pool and a shared
 * semaphore that starts at zero. The caller waits up to the configured timeout for one permit per
 * submitted task, then calls get on every future and shuts the pool down. The root's name is
 * cleared while children are built and restored in finally.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterParent;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;
import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleFilteredBidiDependencyMatrix;
import com.zalritro.dv8.util.TIntRangeIterator;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleBinaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecursiveStrictHierarchyProcessor extends AbstractHierarchyProcessor<RecursiveStrictHierarchyServiceOptions> {

   private static final Logger logger = LogManager.getLogger(RecursiveStrictHierarchyProcessor.class);
   private VariableSelector<Object> controlModuleSelector;
   /**
    * Created anew in each populateClustering call and also handed to every submitted task, so the
    * tasks run on the same pool.
    */
   private ExecutorService executor;

   RecursiveStrictHierarchyProcessor(DoubleBinaryOperator weightMerger,
         DependencyMatrixCondenseService condenseService, RecursiveStrictHierarchyServiceOptions options,
         VariableSelector<Object> controlModuleSelector, BidiDependencyMatrix<String> originalMatrix) {
      super(weightMerger, condenseService, options, originalMatrix);
      this.controlModuleSelector = controlModuleSelector;
   }

   @Override
   protected void findIsolatedModules() {
      // TIntRangeIterator(0, size) visits every condensed index, so no node is left out of the
      // isolation check.
      isolatedNodes = findIsolatedModules(new TIntRangeIterator(0, condensedMatrix.getSize()), condensedMatrix);
   }

   @Override
   protected TIntList findMinimalElements() {
      return findMinimalElements(new TIntRangeIterator(0, condensedMatrix.getSize()), condensedMatrix, isolatedNodes);
   }

   @Override
   protected TIntObjectMap<TIntSet> markRegions(TIntList minimalElements) {
      return markRegions(new TIntRangeIterator(0, condensedMatrix.getSize()), condensedMatrix, minimalElements,
            isolatedNodes);
   }

   @Override
   protected int indexForRegion(int minimalIndex) {
      // Two lookups: the minimal element maps to its region, and that region maps to the region's
      // index.
      return regionIndices.get(regionMap.get(minimalIndex));
   }

   @Override
   protected void populateClustering(Clustering clusterRoot) {
      leafNodes = new TIntArrayList();
      executor = Executors.newCachedThreadPool();
      // No permits exist at first, so the wait below can only succeed once permits have been
      // released on this semaphore.
      var lock = new Semaphore(0);

      String rootName = clusterRoot.getName();
      // The original name is kept in rootName and restored in finally, whether the tasks succeed
      // or fail.
      clusterRoot.setName("");

      List<Future<?>> forks = new ArrayList<>(regionIndices.size());

      // With exactly one region and no isolated nodes, module index 0 is placed straight under the
      // root and no layer groups are created.
      if (regionIndices.size() == 1 && isolatedNodes.isEmpty()) {
         TIntList moduleIndices = new TIntArrayList(1);
         moduleIndices.add(0);
         forks = populateModulesInLayer(lock, clusterRoot, moduleIndices,
               options.isMergingConceptualModules() ? new TIntObjectHashMap<>() : null);
      } else {
         // partitionByLayers also fills leafNodes, which the final layer below uses.
         var partitionResult = partitionByLayers(options.isMergingConceptualModules(), hierarchy, leafNodes);
         List<TIntList> layers = partitionResult.getLeft();
         TIntObjectMap<TIntSet> parentCodes = partitionResult.getRight();

         int layerNum = 0;
         for (var moduleIndices : layers) {
            var layerGroup = new ClusterGroup(layerNameFor(layerNum));
            clusterRoot.add(layerGroup);

            forks.addAll(populateModulesInLayer(lock, layerGroup, moduleIndices, parentCodes));
            layerNum++;
         }
         // One extra group comes after the hierarchy layers. With three layers (0, 1, 2), it is
         // named layerNameFor(3) and holds the leaf nodes and the isolated modules.
         var layerGroup = new ClusterGroup(layerNameFor(layerNum));
         clusterRoot.add(layerGroup);

         forks.addAll(populateModulesInLayer(lock, layerGroup, leafNodes, parentCodes));

         populateIsolatedModulesInLayer(layerGroup, isolatedNodes);
      }

      boolean success = true;

      try {
         // join all StrictModuleHierarchyTask instances previously submitted
         logger.trace("Waiting for {} child tasks to complete", forks.size());
         // The boolean result is not checked. Whether permits arrive or the timeout expires, the
         // loop below still blocks on each future.
         lock.tryAcquire(forks.size(), options.getTimeoutSeconds(), TimeUnit.SECONDS);
         for (var fork : forks) {
            // get rethrows a task's exception wrapped in ExecutionException, which sends control
            // to the catch block.
            fork.get();
         }
         // join submitted tasks and lets threads die
         logger.debug("Shutting down thread pool");
         executor.shutdown();
         // Waits at most one second for the pool's threads to finish.
         executor.awaitTermination(1, TimeUnit.SECONDS);
      } catch (InterruptedException | ExecutionException e) {
         // A failure is logged and the pool is stopped. Groups added before it stay in the clustering.
         success = false;
         if (e instanceof InterruptedException) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
         }
         // Stops running tasks and drops queued ones, so no further groups are added after the
         // failure.
         executor.shutdownNow();
         logger.info("Child task failed or wait was interrupted", e);
      } finally {
         clusterRoot.setName(rootName);
         if (!success) {
            logger.info("Failed while waiting for fork/join operations");
         }
      }
   }

   protected List<Future<?>> populateModulesInLayer(Semaphore lock, ClusterParent clusterParent,
         TIntCollection moduleIndices, TIntObjectMap<TIntSet> parentCodes) {
      // An empty collection creates no groups and submits no tasks.
      if (moduleIndices.isEmpty()) {
         return Collections.emptyList();
      }

      List<int[]> modules = collectModules(moduleIndices, parentCodes);
      List<Future<?>> result = new ArrayList<>(modules.size());

      int moduleNum = 0;
      for (var modulePart : modules) {
         // suppress the creation of an intermediate ClusterGroup when no grouping is necessary
         ClusterParent parent = clusterParent;
         // This is the inverse of the single-region case above. There each task attaches directly
         // to clusterParent and moduleNum stays 0, so group numbering is only used when several
         // modules may exist.
         if ((regionIndices.size() > 1) || !isolatedNodes.isEmpty()) {
            var module = new ClusterGroup(moduleNameFor(clusterParent.getName(), moduleNum));
            clusterParent.add(module);
            parent = module;
            moduleNum++;
         }

         // Each module gets a fresh view, so tasks do not share enabled-variable sets and
         // concurrent tasks work on separate views.
         FilteredBidiDependencyMatrix<Set<String>> filteredMatrix = new SimpleFilteredBidiDependencyMatrix<>(
               condensedMatrix);

         for (int regionIndex : modulePart) {
            TIntSet moduleContents = regionContents.get(regionIndex);

            filteredMatrix.enableAllVariables(moduleContents);
         }

         var task = new StrictModuleHierarchyTask(1, condenseService, weightMerger, options, controlModuleSelector);
         task.setExecutor(executor);
         task.setParentLock(lock);
         task.setCondensedMatrix(condensedMatrix);
         task.setFilteredMatrix(filteredMatrix);
         task.setClusterParent(parent);

         // submit returns at once. The future is collected so populateClustering can join it
         // later.
         result.add(executor.submit(task));
      }
      return result;
   }
}
