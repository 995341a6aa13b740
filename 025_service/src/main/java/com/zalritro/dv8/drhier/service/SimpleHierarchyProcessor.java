/*
 * Lays out a hierarchy on a single thread. Isolated modules, minimal elements and regions are
 * found over every condensed index. populateClustering partitions the hierarchy into layers and
 * adds a group per layer and per module. It fills each module with the variable names behind its
 * condensed nodes. A final layer, numbered after the last partitioned layer, receives the leaf
 * nodes gathered during partitioning plus the isolated modules. Every module gets its own group,
 * even when there is only one.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterParent;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;
import com.zalritro.dv8.util.TIntRangeIterator;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;

import java.util.List;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;

import org.apache.commons.lang3.mutable.MutableInt;

public class SimpleHierarchyProcessor extends AbstractHierarchyProcessor<HierarchyServiceOptions> {
   SimpleHierarchyProcessor(DoubleBinaryOperator weightMerger, DependencyMatrixCondenseService condenseService,
         HierarchyServiceOptions options, BidiDependencyMatrix<String> compactedCopy) {
      super(weightMerger, condenseService, options, compactedCopy);
   }

   @Override
   protected void findIsolatedModules() {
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
      return regionIndices.get(regionMap.get(minimalIndex));
   }

   @Override
   protected void populateClustering(Clustering clusterRoot) {
      leafNodes = new TIntArrayList();

      // leafNodes must be a fresh list before this call, because partitionByLayers adds the leaf
      // nodes to it.
      var pair = partitionByLayers(options.isMergingConceptualModules(), hierarchy, leafNodes);
      var layers = pair.getLeft();
      var parentCodes = pair.getRight();

      int layerNum = 0;
      for (var moduleIndices : layers) {
         var layerGroup = new ClusterGroup(layerNameFor(layerNum));
         clusterRoot.add(layerGroup);
         // The counter is advanced after the group is named, so after the loop it equals the
         // number of layers and names the final leaf layer.
         layerNum++;

         populateModulesInLayer(layerGroup, moduleIndices, parentCodes);
      }
      var layerGroup = new ClusterGroup(layerNameFor(layerNum));
      clusterRoot.add(layerGroup);

      populateModulesInLayer(layerGroup, leafNodes, parentCodes);

      populateIsolatedModulesInLayer(layerGroup, isolatedNodes);
   }

   protected void populateModulesInLayer(ClusterParent clusterParent, TIntCollection moduleIndices,
         TIntObjectMap<TIntSet> parentCodes) {
      // Empty input adds no module groups; the layer group created by the caller stays empty.
      if (moduleIndices.isEmpty()) {
         return;
      }

      List<int[]> modules = collectModules(moduleIndices, parentCodes);
      MutableInt moduleNum = new MutableInt(0);
      for (var modulePart : modules) {
         var module = new ClusterGroup(moduleNameFor(clusterParent.getName(), moduleNum.intValue()));
         clusterParent.add(module);

         moduleNum.increment();
         // A module can span several regions, and the contents of every region are added to the
         // same group.
         for (int regionIndex : modulePart) {
            TIntSet moduleContents = regionContents.get(regionIndex);

            // Each condensed node stands for a set of names, and each name becomes its own
            // ClusterItem, so a node holding {a, b} yields two items.
            moduleContents.forEach(varIndex -> {
               Set<String> vars = condensedMatrix.getVariable(varIndex);

               for (String v : vars) {
                  module.add(new ClusterItem(v));
               }

               // Returning true tells the Trove forEach to continue through the rest of the set.
               return true;
            });
         }
      }
   }
}
