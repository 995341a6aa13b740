/*
 * Builds a layered clustering from a dependency matrix by grouping condensed nodes into regions
 * and linking those regions. compute condenses the matrix so that each condensed variable holds a
 * set of original names. It then asks the subclass for isolated nodes and minimal elements, labels
 * every node with the set of minimal elements that reach it, and gives each distinct label set a
 * dense region index. Next it builds a region-level matrix and lets the subclass fill the
 * clustering. The protected fields are shared state, filled in that order, and stay null until
 * compute reaches their step.
 */
package com.zalritro.dv8.drhier.service;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterParent;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixCondenseService;
import com.zalritro.dv8.matrix.internal.SimpleBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.UnorderedDependencyMatrixBuilder;
import com.zalritro.dv8.util.Location;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntPredicate;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class AbstractHierarchyProcessor<Options extends HierarchyServiceOptions> {
  private static final Logger logger = LogManager.getLogger(AbstractHierarchyProcessor.class);
  
  protected final DependencyMatrixCondenseService condenseService;
  protected final DoubleBinaryOperator weightMerger;
  protected final Options options;
  
  protected final BidiDependencyMatrix<String> originalMatrix;
  /**
   * Condensed form of originalMatrix; the int indices used by every field below refer to its
   * variables.
   */
  protected BidiDependencyMatrix<Set<String>> condensedMatrix;
  /**
   * Maps each non-ignored condensed index to its region code, the set of minimal-element indices
   * that reach it; for example {0,3} means both 0 and 3 reach it.
   */
  protected TIntObjectMap<TIntSet> regionMap;
  /**
   * Gives each distinct region code a dense index from 0; equal-content sets share one index.
   */
  protected TObjectIntMap<TIntSet> regionIndices;
  /**
   * Inverse of regionIndices: the list position is the region index, and the entry is the set of
   * condensed indices that have that code.
   */
  protected List<TIntSet> regionContents;
  
  protected TIntList leafNodes;
  
  protected TIntSet isolatedNodes;
  
  /**
   * Region-level matrix built by createBuilder; each variable is a region index.
   */
  protected SimpleBidiDependencyMatrix<Integer> hierarchy;

  AbstractHierarchyProcessor(DoubleBinaryOperator weightMerger, DependencyMatrixCondenseService condenseService, Options options, BidiDependencyMatrix<String> matrix) {
    this.weightMerger = weightMerger;
    this.condenseService = condenseService;
    this.originalMatrix = matrix;
    this.options = options;
  }
  
  Clustering compute() {
    final Clustering result = new Clustering("dr-hier");
    
    // An empty matrix yields a clustering with no children, and no state field is set.
    if (originalMatrix.getSize() == 0) {
      return result;
    }
    
    condensedMatrix = condenseService.condense(originalMatrix);
    logger.trace("Finished condensing matrix");
    
    findIsolatedModules();
    logger.trace("Finished finding {} isolated modules", isolatedNodes.size());
    
    TIntList minimalIndices = findMinimalElements();
    logger.trace("Finished finding {} minimal elements", minimalIndices.size());
    
    // markRegions needs minimalIndices, and the index and content steps below need regionMap, so
    // this order cannot change.
    regionMap = markRegions(minimalIndices);
    regionIndices = computeRegionIndices(regionMap);
    logger.trace("Finished computing region indices");
    
    regionContents = computeRegions(regionMap, regionIndices);
    logger.trace("Finished computing region");
    
    UnorderedDependencyMatrixBuilder<Integer> builder = createBuilder();
    hierarchy = SimpleBidiDependencyMatrix.from(builder.build());
    logger.trace("Finished building hierarchy");
    
    populateClustering(result);

    return result;
  }
  
  protected abstract TIntList findMinimalElements();
  protected abstract TIntObjectMap<TIntSet> markRegions(TIntList minimalIndices);
  /**
   * Used by createBuilder to turn a condensed index from a cell into a builder variable, so it
   * must return values in 0..regionIndices.size()-1.
   */
  protected abstract int indexForRegion(int region);
  protected abstract void populateClustering(Clustering result);
  protected abstract void findIsolatedModules();
  
  /**
   * Creates one builder variable per region index and copies every dependency of the condensed
   * matrix onto the pair of regions at its ends. Dependencies inside a single region are dropped.
   * The builder is given weightMerger to combine weights that land on the same pair.
   */
  protected UnorderedDependencyMatrixBuilder<Integer> createBuilder() {
    UnorderedDependencyMatrixBuilder<Integer> builder = UnorderedDependencyMatrixBuilder.create(regionIndices.size(), weightMerger);
    
    builder.addAllDependencyTypes(condensedMatrix.getDependencyTypes());
    
    for (int i = 0; i < regionIndices.size(); i++) {
      builder.addVariable(i);
    }
    
    Location pos = condensedMatrix.nextNonEmptyCell(0, 0);
    while (pos != null) {
      int source = indexForRegion(pos.getSource());
      int dest = indexForRegion(pos.getTarget());

      // Skipping same-region cells keeps the hierarchy free of self-loops.
      if (source != dest) {
        for (Dependency<Set<String>> dep : condensedMatrix.get(pos)) {
          builder.addDependency(source, dest, dep.getType(), dep.getWeight());
        }
      }
      
      // nextCell moves past the current cell first, because searching from pos itself would return
      // the same non-empty cell again; a null from nextCell means the end of the matrix.
      pos = condensedMatrix.nextCell(pos);
      if (pos != null) {
        pos = condensedMatrix.nextNonEmptyCell(pos);
      }
    }
    
    return builder;
  }

  /**
   * Adds one group named after the parent plus its current child count; parent "L0" with 2
   * children gives "L0/M2". Each condensed index is expanded into all the original names it holds,
   * and an empty collection adds nothing.
   */
  protected void populateIsolatedModulesInLayer(ClusterParent parent, TIntCollection isolatedModules) {
    if (isolatedModules.isEmpty()) {
      return;
    }
    
    TIntIterator isolatedIter = isolatedModules.iterator();
    ClusterGroup isolatedModule = new ClusterGroup(moduleNameFor(parent.getName(), parent.size()));
    parent.add(isolatedModule);
    
    while (isolatedIter.hasNext()) {
      int i = isolatedIter.next();
      Set<String> vars = condensedMatrix.getVariable(i);
      
      for (String v : vars) {
        isolatedModule.add(new ClusterItem(v));
      }
    }
  }

  /**
   * A region is mergeable only when it holds exactly one condensed node and that node holds
   * exactly one original name; condensed nodes with several names always stay separate modules.
   */
  protected List<int[]> collectModules(TIntCollection moduleIndices, TIntObjectMap<TIntSet> parentCodes) {
    return collectModules(moduleIndices, parentCodes, (i) -> {
      TIntSet moduleContents = regionContents.get(i);
      // condensed matrix
      int varIndex = moduleContents.iterator().next();
      if (moduleContents.size() == 1 && condensedMatrix.getVariable(varIndex).size() == 1) {
        return true;
      }
      return false;
    });
  }
  
  
  /**
   * A node counts as isolated only when it has no incoming and no outgoing cells and stands for a
   * single original name.
   */
  final static <V> TIntSet findIsolatedModules(TIntIterator indexIter, BidiDependencyMatrix<Set<V>> matrix) {
    final TIntSet result = new TIntHashSet();
    
    while (indexIter.hasNext()) {
      int i = indexIter.next();
      
      if (matrix.getIncoming(i).isEmpty() && matrix.getOutgoing(i).isEmpty() && matrix.getVariable(i).size() == 1) {
        result.add(i);
      }
    }
    
    return result;
  }
  
  
  /**
   * Minimal elements are non-ignored nodes with no incoming cells, returned in iterator order.
   */
  final static <V> TIntList findMinimalElements(TIntIterator indexIter, BidiDependencyMatrix<V> matrix, TIntSet ignoredIndices) {
    final TIntList result = new TIntArrayList();
    
    while (indexIter.hasNext()) {
      int i = indexIter.next();
      
      if (ignoredIndices.contains(i)) {
        continue;
      }
      
      if (matrix.getIncoming(i).isEmpty()) {
        result.add(i);
      }
    }
    
    return result;
  }

  /**
   * Every non-ignored index first gets an empty code, so nodes reached by no minimal element keep
   * an empty set. Each minimal element then floods its own index as a label.
   */
  final static <V> TIntObjectMap<TIntSet> markRegions(TIntIterator indexIter, DependencyMatrix<Set<V>> matrix, TIntList minimalIndices, TIntCollection ignoredIndices) {
    final TIntObjectHashMap<TIntSet> regionMap = new TIntObjectHashMap<>();
    
    while (indexIter.hasNext()) {
      int i = indexIter.next();
      if (!ignoredIndices.contains(i)) {
        regionMap.put(i, new TIntHashSet());
      }
    }
    
    TIntIterator iter = minimalIndices.iterator();
    while (iter.hasNext()) {
      int minElemIndex = iter.next();
      markRegion(minElemIndex, minElemIndex, regionMap, matrix);
    }
    
    return regionMap;
  }

  /**
   * Adds label to start's code and recurses into the column of every cell in start's row. It stops
   * at nodes that already carry the label, so cycles and shared descendants are visited once per
   * label. Recursion depth grows with the longest path followed.
   */
  final static <V> void markRegion(int label, int start, TIntObjectMap<TIntSet> regionMap, DependencyMatrix<Set<V>> matrix) {
    TIntSet region = regionMap.get(start);
    
    if (region.contains(label)) {
      return;
    }

    region.add(label);
    
    Collection<Location> neighbors = matrix.get(start);
    
    Iterator<Location> iter = neighbors.iterator();
    while (iter.hasNext()) {
      Location pos = iter.next();
      markRegion(label, pos.getColumn(), regionMap, matrix);
    }
  }

  /**
   * Indices are handed out in regionMap's iteration order, which is hash order rather than node
   * order; the lambda returns true so forEachEntry visits every entry.
   */
  final static TObjectIntMap<TIntSet> computeRegionIndices(TIntObjectMap<TIntSet> regionMap) {
    TObjectIntMap<TIntSet> regionIndices = new TObjectIntHashMap<>();
    
    MutableInt index = new MutableInt(0);
    regionMap.forEachEntry((i, regionCode) -> {
      if (!regionIndices.containsKey(regionCode)) {
        regionIndices.put(regionCode, index.intValue());
        index.increment();
      }
      return true;
    });
    
    return regionIndices;
  }

  /**
   * Pre-fills one empty set per index so that the get calls in the loop always find a slot.
   */
  final static List<TIntSet> computeRegions(TIntObjectMap<TIntSet> regionMap, TObjectIntMap<TIntSet> regionIndices) {
    List<TIntSet> regions = new ArrayList<>(regionIndices.size());
    for (int i = 0; i < regionIndices.size(); i++) {
      regions.add(new TIntHashSet());
    }
    
    regionMap.forEachEntry((i, regionCode) -> {
      int regionIndex = regionIndices.get(regionCode);
      regions.get(regionIndex).add(i);
      return true;
    });

    return regions;
  }
  
  
  /**
   * Orders the hierarchy into layers by a breadth-first topological sort. Nodes with no incoming
   * cells are appended to the caller's leafNodes and marked visited, and they are never placed in
   * a layer. Nodes with incoming cells but no outgoing cells start layer 0. The returned parent
   * codes are null unless merging is on.
   */
  static <V> Pair<List<TIntList>, TIntObjectMap<TIntSet>> partitionByLayers(boolean mergeConceptualModules, BidiDependencyMatrix<V> hierarchy, TIntCollection leafNodes) {
    // Topological sort
    TIntSet visited = new TIntHashSet();

    TIntObjectHashMap<TIntSet> parentCodes = null;
    if (mergeConceptualModules) {
      // mapping of modules to parent module indices
      parentCodes = new TIntObjectHashMap<>();
    }
    
    Queue<Location> incomingQueue = new LinkedList<>();
    for (int i = 0; i < hierarchy.getSize(); i++) {
      Collection<Location> outgoing = hierarchy.get(i);

      if (mergeConceptualModules) {
        TIntSet parentCode = computeParentCode(i, outgoing);
        parentCodes.put(i, parentCode);
      }
      
      // find leaf nodes
      if (hierarchy.getIncoming(i).isEmpty()) {
        leafNodes.add(i);
        visited.add(i);
      } else if (outgoing.isEmpty()) {
        // Location(row, column) is used here as a pair of (layer, node).
        incomingQueue.add(new Location(0, i));
      }
    }
    
    List<TIntList> layers = new ArrayList<>();
    while (!incomingQueue.isEmpty()) {
      Location entry = incomingQueue.poll();
      
      int var = entry.getColumn();
      int layerNum = entry.getRow();
      
      // The FIFO queue yields layer numbers in non-decreasing order, each at most one above the
      // last, so adding one list at a time is enough.
      if (layers.size() <= layerNum) {
        layers.add(new TIntArrayList());
      }
      
      TIntList modules = layers.get(layerNum);
      modules.add(var);
      visited.add(var);
      
      // Each incoming cell's target is a node that points at var, and it is queued one layer
      // higher once it becomes eligible.
      for (Location neighbor : hierarchy.getIncoming(var)) {
        int child = neighbor.getTarget();
        
        if (isEligibleForTopologicalSort(child, visited, incomingQueue, hierarchy)) {
          incomingQueue.offer(new Location(layerNum + 1, child));
        }
      }
    }
    
    return Pair.of(layers, parentCodes);
  }

  /**
   * A child qualifies only if it is not yet visited, not already queued (a linear scan of the
   * queue), and every target of its own outgoing cells is already visited.
   */
  static <V> boolean isEligibleForTopologicalSort(int child, TIntSet visited, Queue<Location> incomingQueue, BidiDependencyMatrix<V> hierarchy) {
    if (visited.contains(child)) {
      return false;
    }
    
    if (incomingQueue.stream().mapToInt(Location::getColumn).anyMatch(c -> c == child)) {
      return false;
    }
    
    boolean result = true;
    Collection<Location> parents = hierarchy.get(child);
    
    for (Location cell : parents) {
      if (!visited.contains(cell.getTarget())) {
        result = false;
        break;
      }
    }
    
    return result;
  }

  
  /**
   * Collects the targets of the outgoing cells and excludes the node itself, so a self-dependency
   * never joins it to a parent code.
   */
  static TIntSet computeParentCode(int currentRegion, Collection<Location> outgoing) {
    TIntSet result = new TIntHashSet();
    
    for (Location parent : outgoing) {
      int parentRegion = parent.getTarget();
      
      if (currentRegion != parentRegion) {
        result.add(parentRegion);
      }
    }
    
    return result;
  }

  
  /**
   * With null parentCodes every module becomes a one-element array. Otherwise mergeable modules
   * are bucketed by identical parent sets, and non-mergeable ones go to the empty-set bucket. For
   * example, mergeable 4 and 7 with parents {1} give [4,7], while an unmergeable 9 gives [9].
   * Modules in the empty-set bucket, including mergeable ones with no parents, stay single.
   */
  static List<int[]> collectModules(TIntCollection moduleIndices, TIntObjectMap<TIntSet> parentCodes, IntPredicate isMergeable) {
    List<int[]> result = new LinkedList<>();
    
    if (parentCodes == null) {
      moduleIndices.forEach(moduleIndex -> {
        result.add(new int[] {moduleIndex});
        
        return true;
      });
      
      return result;
    }
    
    final TIntHashSet emptySet = new TIntHashSet();
    Map<TIntSet, TIntList> buckets = new HashMap<>();
    
    moduleIndices.forEach(moduleIndex -> {
      TIntSet parents = isMergeable.test(moduleIndex) ? parentCodes.get(moduleIndex) : emptySet;
      
      TIntList items = buckets.get(parents);
      if (items == null) {
        items = new TIntArrayList();
        buckets.put(parents, items);
      }
      items.add(moduleIndex);
      
      return true;
    });
    
    // Buckets come out in HashMap order, so the order of the result is not fixed; inside a bucket
    // the indices are sorted ascending.
    for (Map.Entry<TIntSet, TIntList> entry : buckets.entrySet()) {
      TIntList bucket = entry.getValue();
      bucket.sort();
      
      if (entry.getKey().isEmpty()) {
        for (int i = 0; i < bucket.size(); i++) {
          result.add(new int[] {bucket.get(i)});
        }
      } else {
        result.add(bucket.toArray());
      }
    }
    
    return result;
  }
  
  /**
   * For example, 3 gives "L3".
   */
  final static String layerNameFor(int num) {
    return new StringBuilder()
        .append("L")
        .append(num).toString();
  }
  
  final static String moduleNameFor(int num) {
    return new StringBuilder()
        .append("M")
        .append(num)
        .toString();
  }
  
  /**
   * For example, ("L1", 0) gives "L1/M0".
   */
  final static String moduleNameFor(String namePrefix, int num) {
    return new StringBuilder()
        .append(namePrefix)
        .append("/")
        .append(moduleNameFor(num))
        .toString();
  }

}
