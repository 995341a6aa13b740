package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterParent;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.constant.ClusterName;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;
import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleFilteredBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.UnorderedDependencyMatrixBuilder;
import com.zalritro.dv8.util.Location;
import com.zalritro.dv8.util.TIntRangeIterator;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The recursive design-rule hierarchy of the enabled variables of a filtered matrix, written
 * under a cluster parent.
 * <p>
 * One level: the enabled variables are condensed, single variables without dependencies are
 * isolated, and the remaining nodes are split into regions and layers by the steps of
 * {@link AbstractHierarchyProcessor}. When the regions do not split the nodes (one region), each
 * node is its own region, so the nodes are layered by their own dependencies. The parent gets the
 * layer groups {@code L0..Lk} (a layer depends only on earlier layers; the last holds the modules
 * nothing depends on) with the module groups {@code L<i>/M<j>}; nested levels prefix these names
 * with the parent's name. At the first level the isolated variables form a last group named by
 * {@code isolatedModulesName}; at deeper levels they form a last module of the last layer.
 * </p>
 * <p>
 * A module is processed again, as a level below its group, when it has more than
 * {@code minModuleSize} variables, dependencies among them, the level is below
 * {@code recursionLimit} and the {@code recursionPredicate}, if set, accepts its view. A module
 * that is one strongly connected block cannot be split: the selector picks its control variables
 * until the rest has no cycle; the rest is laid out as a level, followed by a group named by
 * {@code controlModulesName} holding the control variables.
 * </p>
 * <p>
 * The first-level task forks the tasks of its modules onto its executor and waits for them in
 * {@link #run()}; deeper tasks run their modules on their own thread. Items are in the order of
 * the original matrix, modules in the order of their first variable, so the result does not
 * depend on thread timing.
 * </p>
 */
public class RecursiveHierarchyTask implements Runnable {

   private static final Logger logger = LogManager.getLogger(RecursiveHierarchyTask.class);

   private final int depth;
   private final DependencyMatrixCondenseService condenseService;
   private final DoubleBinaryOperator weightMerger;
   private final RecursiveHierarchyServiceOptions options;
   private final VariableSelector<Object> controlModuleSelector;

   private TObjectIntMap<String> variableIndexLookup;
   private BidiDependencyMatrix<String> originalMatrix;
   private FilteredBidiDependencyMatrix<String> filteredMatrix;
   private ClusterParent clusterParent;

   private ExecutorService executor;
   private final List<Future<?>> forks = new ArrayList<>();

   public RecursiveHierarchyTask(DependencyMatrixCondenseService condenseService, DoubleBinaryOperator weightMerger,
         RecursiveHierarchyServiceOptions options, VariableSelector<Object> controlModuleSelector) {
      this(1, condenseService, weightMerger, options, controlModuleSelector);
   }

   private RecursiveHierarchyTask(int depth, DependencyMatrixCondenseService condenseService,
         DoubleBinaryOperator weightMerger, RecursiveHierarchyServiceOptions options,
         VariableSelector<Object> controlModuleSelector) {
      this.depth = depth;
      this.condenseService = condenseService;
      this.weightMerger = weightMerger;
      this.options = options;
      this.controlModuleSelector = controlModuleSelector;
   }

   public void setVariableIndexLookup(TObjectIntMap<String> variableIndexLookup) {
      this.variableIndexLookup = variableIndexLookup;
   }

   public void setOriginalMatrix(BidiDependencyMatrix<String> originalMatrix) {
      this.originalMatrix = originalMatrix;
   }

   public void setFilteredMatrix(FilteredBidiDependencyMatrix<String> filteredMatrix) {
      this.filteredMatrix = filteredMatrix;
   }

   public void setClusterParent(ClusterParent clusterParent) {
      this.clusterParent = clusterParent;
   }

   /**
    * The executor of the first-level task, null when nothing was forked.
    */
   public ExecutorService getExecutor() {
      return executor;
   }

   /**
    * Lays out the hierarchy and returns when every forked task has finished. A failed task is
    * rethrown as an IllegalStateException.
    */
   @Override
   public void run() {
      populate(filteredMatrix, depth == 1);

      logger.trace("Waiting for {} module tasks at depth {}", forks.size(), depth);
      try {
         for (Future<?> fork : forks) {
            fork.get();
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new IllegalStateException(e);
      } catch (ExecutionException e) {
         throw new IllegalStateException(e.getCause());
      }
   }

   private void populate(FilteredBidiDependencyMatrix<String> view, boolean firstLevel) {
      if (view.getSize() == 0) {
         return;
      }

      BidiDependencyMatrix<Set<String>> condensed = condenseService.condense(view);
      TIntSet isolated = AbstractHierarchyProcessor
            .findIsolatedModules(new TIntRangeIterator(0, condensed.getSize()), condensed);

      if (condensed.getSize() == 1 && isolated.isEmpty()) {
         populateControlModule(view);
         return;
      }

      int[] nodes = new int[condensed.getSize()];
      Arrays.setAll(nodes, i -> i);
      List<List<int[]>> layers = computeLayers(condensed, nodes, isolated, options.isMergingConceptualModules(),
            weightMerger, node -> indicesOf(condensed, new int[] { node })[0]);

      String prefix = prefixFor(clusterParent);
      ClusterGroup layerGroup = null;
      for (int l = 0; l < layers.size(); l++) {
         layerGroup = new ClusterGroup(prefix + AbstractHierarchyProcessor.layerNameFor(l));
         clusterParent.add(layerGroup);

         int moduleNum = 0;
         for (int[] module : layers.get(l)) {
            ClusterGroup moduleGroup = new ClusterGroup(
                  AbstractHierarchyProcessor.moduleNameFor(layerGroup.getName(), moduleNum++));
            layerGroup.add(moduleGroup);
            populateModule(moduleGroup, indicesOf(condensed, module));
         }
      }

      if (!isolated.isEmpty()) {
         ClusterGroup isolatedGroup;
         if (firstLevel) {
            isolatedGroup = new ClusterGroup(options.getIsolatedModulesName());
            clusterParent.add(isolatedGroup);
         } else {
            if (layerGroup == null) {
               layerGroup = new ClusterGroup(prefix + AbstractHierarchyProcessor.layerNameFor(0));
               clusterParent.add(layerGroup);
            }
            isolatedGroup = new ClusterGroup(
                  AbstractHierarchyProcessor.moduleNameFor(layerGroup.getName(), layerGroup.size()));
            layerGroup.add(isolatedGroup);
         }
         addItems(isolatedGroup, indicesOf(condensed, isolated.toArray()));
      }
   }

   /**
    * Either forks a task for the module or lists its variables.
    */
   private void populateModule(ClusterGroup moduleGroup, int[] variables) {
      FilteredBidiDependencyMatrix<String> moduleView = viewOf(TIntArrayList.wrap(variables));
      Predicate<FilteredBidiDependencyMatrix<String>> predicate = options.getRecursionPredicate();

      if (variables.length > options.getMinModuleSize() && depth < options.getRecursionLimit()
            && hasInnerDependency(moduleView) && (predicate == null || predicate.test(moduleView))) {
         var task = new RecursiveHierarchyTask(depth + 1, condenseService, weightMerger, options,
               controlModuleSelector);
         task.setVariableIndexLookup(variableIndexLookup);
         task.setOriginalMatrix(originalMatrix);
         task.setFilteredMatrix(moduleView);
         task.setClusterParent(moduleGroup);

         if (depth == 1) {
            if (executor == null) {
               executor = Executors.newCachedThreadPool();
            }
            forks.add(executor.submit(task));
         } else {
            task.run();
         }
      } else {
         addItems(moduleGroup, variables);
      }
   }

   /**
    * One strongly connected block: the selector picks control variables until the rest has no
    * cycle left, each time from the variables that still have dependencies both ways inside the
    * rest once the others are trimmed away (these hold every cycle). The rest is laid out as a
    * level, followed by the control group.
    */
   private void populateControlModule(FilteredBidiDependencyMatrix<String> view) {
      FilteredBidiDependencyMatrix<String> rest = viewOf(view.getEnabledVariableIndices());
      FilteredBidiDependencyMatrix<String> core = viewOf(view.getEnabledVariableIndices());
      TIntList control = new TIntArrayList();

      trim(core, new TIntArrayList(core.getEnabledVariableIndices()));
      while (core.getSize() > 0) {
         TIntCollection selected = controlModuleSelector.select(core);
         if (selected.isEmpty()) {
            selected = new TIntArrayList(core.getEnabledVariableIndices());
         }
         control.addAll(selected);
         rest.removeAllVariables(selected);

         TIntList neighbors = new TIntArrayList();
         selected.forEach(i -> {
            core.getOutgoing(i).forEach(pos -> neighbors.add(pos.getColumn()));
            core.getIncoming(i).forEach(pos -> neighbors.add(pos.getColumn()));
            return true;
         });
         core.removeAllVariables(selected);
         trim(core, neighbors);
      }

      populate(rest, false);

      ClusterGroup controlGroup = new ClusterGroup(prefixFor(clusterParent) + options.getControlModulesName());
      clusterParent.add(controlGroup);
      control.sort();
      addItems(controlGroup, control.toArray());
   }

   /**
    * Removes from the view, starting with the candidates, every variable without a dependency on
    * or from another enabled variable, then those left so by the removals.
    */
   private static void trim(FilteredBidiDependencyMatrix<String> view, TIntList candidates) {
      while (!candidates.isEmpty()) {
         int i = candidates.removeAt(candidates.size() - 1);
         if (!view.getEnabledVariableIndices().contains(i)) {
            continue;
         }
         boolean out = view.getOutgoing(i).stream().anyMatch(pos -> pos.getColumn() != i);
         boolean in = view.getIncoming(i).stream().anyMatch(pos -> pos.getColumn() != i);
         if (!out || !in) {
            view.getOutgoing(i).forEach(pos -> candidates.add(pos.getColumn()));
            view.getIncoming(i).forEach(pos -> candidates.add(pos.getColumn()));
            view.removeVariable(i);
         }
      }
   }

   private FilteredBidiDependencyMatrix<String> viewOf(TIntCollection variables) {
      var view = new SimpleFilteredBidiDependencyMatrix<>(originalMatrix);
      view.enableAllVariables(variables);
      return view;
   }

   /**
    * The original indices of the variables of the given condensed nodes, ascending.
    */
   private int[] indicesOf(BidiDependencyMatrix<Set<String>> condensed, int[] nodes) {
      TIntList result = new TIntArrayList();
      for (int node : nodes) {
         for (String name : condensed.getVariable(node)) {
            result.add(variableIndexLookup.get(name));
         }
      }
      result.sort();
      return result.toArray();
   }

   private void addItems(ClusterGroup group, int[] variables) {
      for (int index : variables) {
         group.add(new ClusterItem(originalMatrix.getVariable(index)));
      }
   }

   /**
    * The prefix of layer and group names below the parent: none below the root, else the parent's
    * name and the nesting separator.
    */
   static String prefixFor(ClusterParent parent) {
      if (parent instanceof Clustering || parent.getName() == null || parent.getName().isEmpty()) {
         return "";
      }
      return parent.getName() + ClusterName.NAME_NESTING_SEPARATOR;
   }

   /**
    * True when some enabled variable depends on another enabled variable.
    */
   static boolean hasInnerDependency(FilteredBidiDependencyMatrix<?> view) {
      var iter = view.getEnabledVariableIndices().iterator();
      while (iter.hasNext()) {
         int i = iter.next();
         for (Location pos : view.getOutgoing(i)) {
            if (pos.getColumn() != i) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * One level of the hierarchy over the given nodes of a condensed matrix (or a view of one): the
    * layers, each a list of modules, each module the node indices it holds. The isolated nodes are
    * left out. Nodes and modules are ordered by rank (modules by their first node).
    */
   static <V> List<List<int[]>> computeLayers(BidiDependencyMatrix<Set<V>> matrix, int[] nodes, TIntSet isolated,
         boolean mergingConceptualModules, DoubleBinaryOperator weightMerger, IntUnaryOperator rank) {
      TIntList minimal = AbstractHierarchyProcessor.findMinimalElements(TIntArrayList.wrap(nodes).iterator(), matrix,
            isolated);
      TIntObjectMap<TIntSet> regionMap = AbstractHierarchyProcessor
            .markRegions(TIntArrayList.wrap(nodes).iterator(), matrix, minimal, isolated);
      List<TIntSet> regions = AbstractHierarchyProcessor.computeRegions(regionMap,
            AbstractHierarchyProcessor.computeRegionIndices(regionMap));

      if (regions.size() == 1) {
         // the regions do not split the nodes: each node becomes its own region
         regions = new ArrayList<>();
         for (int node : nodes) {
            if (!isolated.contains(node)) {
               regions.add(new TIntHashSet(new int[] { node }));
            }
         }
      }

      TIntIntMap regionOf = new TIntIntHashMap();
      for (int r = 0; r < regions.size(); r++) {
         final int region = r;
         regions.get(r).forEach(node -> {
            regionOf.put(node, region);
            return true;
         });
      }

      // the graph of regions, as AbstractHierarchyProcessor.createBuilder makes it
      UnorderedDependencyMatrixBuilder<Integer> builder = UnorderedDependencyMatrixBuilder.create(regions.size(),
            weightMerger);
      builder.addAllDependencyTypes(matrix.getDependencyTypes());
      for (int r = 0; r < regions.size(); r++) {
         builder.addVariable(r);
      }
      for (int node : nodes) {
         if (isolated.contains(node)) {
            continue;
         }
         int source = regionOf.get(node);
         for (Location pos : matrix.get(node)) {
            int target = regionOf.get(pos.getColumn());
            if (source != target) {
               for (Dependency<Set<V>> dep : matrix.get(pos)) {
                  builder.addDependency(source, target, dep.getType(), dep.getWeight());
               }
            }
         }
      }
      SimpleBidiDependencyMatrix<Integer> hierarchy = SimpleBidiDependencyMatrix.from(builder.build());

      TIntList leafNodes = new TIntArrayList();
      var partition = AbstractHierarchyProcessor.partitionByLayers(mergingConceptualModules, hierarchy, leafNodes);
      List<TIntList> regionLayers = new ArrayList<>(partition.getLeft());
      if (!leafNodes.isEmpty()) {
         regionLayers.add(leafNodes);
      }

      final List<TIntSet> regionContents = regions;
      Comparator<int[]> byFirstNode = Comparator.comparingInt(module -> rank.applyAsInt(module[0]));
      List<List<int[]>> result = new ArrayList<>(regionLayers.size());
      for (TIntList regionLayer : regionLayers) {
         List<int[]> modules = new ArrayList<>();
         for (int[] regionIndices : AbstractHierarchyProcessor.collectModules(regionLayer, partition.getRight(), r -> {
            TIntSet contents = regionContents.get(r);
            return contents.size() == 1 && matrix.getVariable(contents.iterator().next()).size() == 1;
         })) {
            TIntList moduleNodes = new TIntArrayList();
            for (int r : regionIndices) {
               moduleNodes.addAll(regionContents.get(r));
            }
            modules.add(Arrays.stream(moduleNodes.toArray()).boxed()
                  .sorted(Comparator.comparingInt(rank::applyAsInt))
                  .mapToInt(Integer::intValue).toArray());
         }
         modules.sort(byFirstNode);
         result.add(modules);
      }
      return result;
   }
}
