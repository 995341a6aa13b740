/*
 * Projects a source dependency matrix onto the item order of a clustering, collapsing each closed
 * group into a single variable. A visitor walks the clustering and records, for each source index,
 * the target index it lands on, building the target variable list as it goes. Source cells whose
 * row and column are both mapped are then sorted by target cell so that cells meeting on one
 * target cell sit together. Each such run merges into one dependency per type, combining weights
 * with the configured operator and concatenating details; cells landing on the diagonal are
 * dropped.
 */
package com.zalritro.dv8.core.internal;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.traversal.ClusterTraversal;
import com.zalritro.dv8.cluster.traversal.ClusterTraversalVisitor;
import com.zalritro.dv8.cluster.traversal.TraversalVisitResult;
import com.zalritro.dv8.core.DependencyMatrixReclusterService;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixBuilder;
import com.zalritro.dv8.util.Location;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class SimpleDependencyMatrixReclusterService implements DependencyMatrixReclusterService<String> {
    
    private final ClusterTraversal traversal;
    /**
     * Combines two weights of the same dependency type that fall on one target cell; the default
     * constructor adds them.
     */
    private final DoubleBinaryOperator weightMerger;
    
    public SimpleDependencyMatrixReclusterService() {
        this.traversal = new ClusterTraversal();
        this.weightMerger = Double::sum;
    }
    
    public SimpleDependencyMatrixReclusterService(DoubleBinaryOperator weightMerger) {
        this.traversal = new ClusterTraversal();
        this.weightMerger = weightMerger;
    }

    @Override
    public DependencyMatrix<String> process(DependencyMatrix<String> source, Clustering cls, Collection<ClusterGroup> closedGroups) {
        //1. build the map
        List<ClusterComponent> variableOrder = new ArrayList<>();
        // indexMap maps each source index to a target index, and variableOrder is filled in target
        // order during the same walk.
        TIntIntMap indexMap = mapIndices(source, cls, closedGroups, variableOrder);
        
        //2. create the matrix builder
        SimpleDependencyMatrixBuilder<String> builder = SimpleDependencyMatrixBuilder.create(variableOrder.size());
        variableOrder.forEach(s -> builder.addVariable(s.getName()));
        // Every source dependency type is registered, even one that no surviving cell uses.
        source.getDependencyTypes().forEach(t -> builder.addDependencyType(t));
        
        List<Location> entries = getNonEmptyCells(source, indexMap);
        
        //3. process the dependencies
        for(int i = 0; i < entries.size(); ) {
            Location startCell = entries.get(i);
            
            //4. find all affected cells
            int startRow = indexMap.get(startCell.getRow());
            int startCol = indexMap.get(startCell.getColumn());
            // j advances over the run of entries that share startCell's target cell, which the
            // sort in getNonEmptyCells makes adjacent. Example: source cells (0,2) and (1,2) that
            // both map to target (0,1) form one run.
            int j = i + 1;
            for (; j < entries.size(); j++) {
                Location stopCell = entries.get(j);
                int stopRow = indexMap.get(stopCell.getRow());
                int stopCol = indexMap.get(stopCell.getColumn());
                
                if (startRow == stopRow && startCol == stopCol) {
                    continue;
                }
                
                break;
            }
            
            processCell(source, indexMap, entries.subList(i, j), builder);
            
            // i jumps to the first entry of the next run, which is why the loop header has no
            // increment.
            i = j;
        }
        
        return builder.build();
    }
    
    //--------------------
    // private functions
    //--------------------
    
    private <V> void processCell(DependencyMatrix<String> matrix, TIntIntMap indexMap, List<Location> locations, SimpleDependencyMatrixBuilder<String> builder) {
        // All locations share one target cell, so the first one gives its row and column.
        Location p = locations.get(0);
        int row = indexMap.get(p.getRow());
        int col = indexMap.get(p.getColumn());
        
        // Dependencies collapsing onto the diagonal, such as those between items of one closed
        // group, are dropped.
        if (row == col) {
            return;
        }
        
        //aggregate
        TObjectDoubleMap deps = new TObjectDoubleHashMap();
        Map details = new HashMap<>();
        // Per type, weights fold through weightMerger in visit order, and detail lists concatenate
        // with the current dependency's details ahead of those gathered so far. Example with the
        // default sum: weights 1.0 and 2.0 of one type become 3.0.
        for (Location pos : locations) {
            for (Dependency dep : matrix.get(pos)) {
                double value = dep.getWeight();
                if (deps.containsKey(dep.getType())) {
                    value = weightMerger.applyAsDouble(deps.get(dep.getType()), value);
                }
                
                List dets = new ArrayList<>(dep.getDetails());
                if (details.containsKey(dep.getType())) {
                    dets.addAll((Collection)details.get(dep.getType()));
                }
                
                deps.put(dep.getType(), value);
                details.put(dep.getType(), dets);
            }
        }
        
        // Adds one dependency per type; returning true keeps Trove iterating.
        deps.forEachEntry((k, v) -> {
            DependencyType type = (DependencyType)k;
            builder.addDependency(row, col, type, v, (List)details.get(type));
            
            return true;
        });
    }
    
    /**
     * targetIndex starts at -1 so the first emitted variable gets index 0. depth counts how deep
     * the walk is inside a closed group, and any value above zero means the current node is
     * collapsed.
     */
    private <V> TIntIntMap mapIndices(DependencyMatrix<String> source, Clustering cls, Collection<ClusterGroup> closedGroups, List<ClusterComponent> variableOrder) {
        TIntIntMap indexMap = new TIntIntHashMap();
        TObjectIntMap originalIndices = getVariableIndexMap(source);
        
        traversal.traverse(cls, new ClusterTraversalVisitor() {
            private int targetIndex = -1;
            private int depth = 0;
            
            @Override
            public TraversalVisitResult visitEnter(Clustering root) {
                return TraversalVisitResult.CONTINUE;
            }
            
            @Override
            public void visitExit(Clustering root) {}
            
            @Override
            public TraversalVisitResult visitEnter(ClusterGroup group) {
                // A closed group that is not already inside another closed one becomes a single
                // target variable; groups nested within it only raise depth so that their matching
                // exits can lower it.
                if (isCollapsed()) {
                    depth++;
                }
                else  if (closedGroups.contains(group)) {
                    variableOrder.add(group);
                    targetIndex++;
                    depth++;
                }
                
                return TraversalVisitResult.CONTINUE;
            }
            
            @Override
            public TraversalVisitResult visitExit(ClusterGroup group) {
                // Exiting the closed group itself also decrements, because depth is still positive
                // there, and this returns depth to zero.
                if (isCollapsed()) {
                    depth--;
                }
                
                return TraversalVisitResult.CONTINUE;
            }
            
            @Override
            public TraversalVisitResult visit(ClusterItem item) {
                // Items outside closed groups get a new index, while items inside reuse
                // targetIndex, the enclosing closed group's index. Example: closed G holding a and
                // b, followed by item c, gives the order [G, c], with a and b mapped to 0 and c to
                // 1.
                if (!isCollapsed()) {
                    targetIndex++;
                    variableOrder.add(item);
                }
                
                // Items absent from the source are all recorded under key -1, each overwriting the
                // previous one.
                if (originalIndices.containsKey(item.getName())) {
                    //items present in the source matrix
                    indexMap.put(originalIndices.get(item.getName()), targetIndex);
                }
                else {
                    //items not in the source matrix
                    indexMap.put(-1, targetIndex);
                }
                
                return TraversalVisitResult.CONTINUE;
            }
            
            private boolean isCollapsed() {
                if (depth > 0) {
                    //has a closed parent group
                    return true;
                }
                return false;
            }
        });
        
        return indexMap;
    }
    
    /**
     * Maps each source variable name to its position; if a name repeats, its later position wins.
     */
    private <V> TObjectIntMap<String> getVariableIndexMap(DependencyMatrix<String> source) {
        TObjectIntMap originalIndices = new TObjectIntHashMap();
        int index = 0;
        for (String var : source.getVariables()) {
            originalIndices.put(var, index++);
        }
        
        return originalIndices;
    }
    
    private List<Location> getNonEmptyCells(DependencyMatrix<String> source, TIntIntMap indexMap) {
        //1. cache the matrix non-empty cells
        int nonEmptyCellCount = source.getNonEmptyCellCount();
        List<Location> entries = new ArrayList<>(nonEmptyCellCount);
        
        if (nonEmptyCellCount > 0) {
            Location cell = source.nextNonEmptyCell(0, 0);
            while (cell != null) {
                int row = cell.getRow();
                int col = cell.getColumn();
                
                // Cells whose row or column is not in indexMap, meaning source variables absent
                // from the clustering, are skipped.
                if (indexMap.containsKey(row) && indexMap.containsKey(col)) {
                    entries.add(cell);
                }
                
                cell = source.nextCell(row, col);
                cell = source.nextNonEmptyCell(cell);
            }
        }
        
        // Sorts by target row and then by target column, which process relies on to find runs; for
        // example, target (0,1) precedes (1,0) whatever their source positions.
        entries.sort((a, b) -> {
            int row = indexMap.get(a.getRow());
            int col = indexMap.get(b.getRow());
            int ret = Integer.compare(row, col);
            if (ret == 0) {
                row = indexMap.get(a.getColumn());
                col = indexMap.get(b.getColumn());
                
                ret = Integer.compare(row, col);
            }
            
            return ret;
        });
        
        return entries;
    }
}
