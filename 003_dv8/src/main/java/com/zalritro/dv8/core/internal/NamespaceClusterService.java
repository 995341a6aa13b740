/*
 * Builds a namespace clustering from a dependency matrix. Each variable name is split by the
 * delimiter and inserted as an item under nested groups named after its cumulative prefixes.
 * Children are sorted with groups first and then by name, and the recluster service flattens the
 * tree into a matrix with no closed groups. From that matrix each subtree gets its index range,
 * from its lowest to its highest item index. Each parent's children are then reordered bottom-up
 * so that those with the fewest non-empty cells toward their siblings come first, and the root is
 * renamed "namespace".
 */
package com.zalritro.dv8.core.internal;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterParent;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.traversal.AbstractClusterTraversalVisitor;
import com.zalritro.dv8.cluster.traversal.ClusterTraversal;
import com.zalritro.dv8.cluster.traversal.TraversalVisitResult;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.util.StringFormatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class NamespaceClusterService {
    
    private static final ClusterTraversal TRAVERSAL = new ClusterTraversal();
    
    public Clustering process(DependencyMatrix<String> matrix, String delimiter) {
        Clustering root = new Clustering();
        for (int i = 0; i < matrix.getSize(); i++) {
            String variable = matrix.getVariable(i);
            String[] nameParts = StringFormatUtil.splitWithMiddleDelimiters(variable, delimiter);
            
            //2. build cluster tree
            insertClusterPath(root, matrix.getVariable(i), 0, nameParts, delimiter);
        }
        //3. sort child nodes: groups first, then by name
        TRAVERSAL.traverse(root, new ClusterGroupSorter());
        
        SimpleDependencyMatrixReclusterService service = new SimpleDependencyMatrixReclusterService();
        // With an empty closed-group list every item keeps its own row and column, so each item
        // name can be found by indexOf among this matrix's variables.
        DependencyMatrix<String> clusteringMatrix = service.process(matrix, root, Collections.emptyList());
        
        // Reordering changes only the tree; clusteringMatrix keeps the sorted layout and is not
        // returned.
        reorderClusterComponents(clusteringMatrix, root);
        
        root.setName("namespace");
        return root;
    }

    /**
     * Returns the lowest and highest matrix index covered by this parent's items. Children are
     * handled first so their ranges exist before this level's dependency map is built, and this
     * level is reordered only after its ranges were listed in the old child order.
     */
    private Pair<Integer, Integer> reorderClusterComponents(DependencyMatrix<String> clusteringMatrix, ClusterParent components) {
        List<Pair> rangeList = new ArrayList<>();
        //1. reorder children if child is a clustergroup
        Pair<Integer, Integer> range = reorderChildrenComponents(clusteringMatrix, components, rangeList);
        
        //2. reorder self
        Map<ClusterComponent, Set<ClusterComponent>> dependencyMap = buildDependencyMap(clusteringMatrix, components, rangeList);
        reorder(components, dependencyMap);
        
        return range;
    }
    
    /**
     * Greedy ordering: the comparator is reversed, so Collections.max picks the component with the
     * fewest remaining dependencies, places it next and removes it from every other set. Example:
     * A lists {B, C}, B lists {C}, C lists nothing, giving C, B, A. Ties fall to HashMap iteration
     * order, and a component listing itself keeps that entry until it is picked.
     */
    private void reorder(ClusterParent components, Map<ClusterComponent, Set<ClusterComponent>> dependencyMap) {
        List<ClusterComponent> results = new ArrayList<>();
        while(!dependencyMap.isEmpty()) {
            ClusterComponent component = Collections.max(dependencyMap.keySet(), (a, b) -> dependencyMap.get(b).size() - dependencyMap.get(a).size());
            results.add(component);
            dependencyMap.remove(component);
            dependencyMap.values().forEach(d -> d.remove(component));
        }
        
        // Writes the chosen order back into the parent position by position.
        for (int i = 0; i < results.size(); i++) {
            components.set(i, results.get(i));
        }
    }
    
    /**
     * Index i in rangeList matches components.get(i) because both follow the parent's current
     * child order, so this must run before reorder changes that order. Child j joins child i's set
     * when any cell in i's rows and j's columns is non-empty, j equal to i included.
     */
    private Map<ClusterComponent, Set<ClusterComponent>> buildDependencyMap(DependencyMatrix<String> clusteringMatrix, 
            ClusterParent components, List<Pair> rangeList) {
        
        Map<ClusterComponent, Set<ClusterComponent>> map = new HashMap<>();
        for (int i = 0; i < rangeList.size(); i++) {
            Set<ClusterComponent> list = new HashSet<>();
            
            map.put(components.get(i), list);
            for (int j = 0; j < rangeList.size(); j++) {
                Pair rowRange = rangeList.get(i);
                Pair colRange = rangeList.get(j);
                if (hasDependency(clusteringMatrix, rowRange, colRange)) {
                    list.add(components.get(j));
                }
            }
        }
        
        return map;
    }
    
    private Pair<Integer, Integer> reorderChildrenComponents(DependencyMatrix<String> clusteringMatrix, 
            ClusterParent components, List<Pair> rangeList) {
        
        // Starting from the extremes lets any child narrow the range; a parent with no children
        // returns (size-1, 0).
        int minIndex = clusteringMatrix.getSize() - 1;
        int maxIndex = 0;
        for (ClusterComponent component : components) {
            Pair<Integer, Integer> indexRange;
            if (component instanceof ClusterGroup) {
                indexRange = reorderClusterComponents(clusteringMatrix, (ClusterParent)component);
            }
            else {
                // An item's range is the single index found by its name, which requires the name
                // to be among the matrix variables.
                int index = clusteringMatrix.getVariables().indexOf(component.getName());
                indexRange = Pair.of(index, index);
            }
            
            if (minIndex > indexRange.getLeft()) {
                minIndex = indexRange.getLeft();
            }
            
            if (maxIndex < indexRange.getRight()) {
                maxIndex = indexRange.getRight();
            }
            
            rangeList.add(indexRange);
        }
        
        return Pair.of(minIndex, maxIndex);
    }
    
    /**
     * Scans the block inclusively and stops at the first cell holding any dependency; a range
     * whose left end is above its right yields false.
     */
    private boolean hasDependency(DependencyMatrix<String> clusteringMatrix, Pair<Integer, Integer> rowRange, Pair<Integer, Integer> colRange) {
        for (int i = rowRange.getLeft(); i <= rowRange.getRight(); i++) {
            for (int j = colRange.getLeft(); j <= colRange.getRight(); j++) {
                if (clusteringMatrix.get(i, j).size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Recurses one name part per level. Each level finds or creates a group named by the first
     * index+1 parts joined with the delimiter, and the last part adds an item named by the full
     * original string. Example with parts [x, y, z] and '.': groups "x" and then "x.y" are
     * created, and the original is added as an item under "x.y". A same-named item met at an
     * intermediate level ends the descent without adding anything.
     */
    private void insertClusterPath(List<ClusterComponent> parent, String original, int index, String[] parts, String delimiter) {
        if (index + 1 == parts.length) {
            parent.add(new ClusterItem(original));
            return;
        }
        
        List<String> nodeNameList = new ArrayList<>();
        for (int i = 0; i <= index; i++) {
            nodeNameList.add(parts[i]);
        }
        String nodeName = StringUtils.join(nodeNameList, delimiter);
        Optional<ClusterComponent> query = parent.stream().filter(c -> nodeName.equals(c.getName())).findFirst();
        ClusterComponent next;
        if (query.isPresent()) {
            next = query.get();
        } else {
            next = new ClusterGroup(nodeName);
            parent.add(next);
        }
        
        if (next instanceof ClusterGroup) {
            insertClusterPath((ClusterGroup)next, original, index + 1, parts, delimiter);
        }
    }
    
    /**
     * Sorts on exit, so each group's children are sorted only after its subgroups are.
     */
    private static class ClusterGroupSorter extends AbstractClusterTraversalVisitor {
        @Override
        public TraversalVisitResult visitExit(ClusterGroup group) {
            group.sortChildren(this::compare);
            return TraversalVisitResult.CONTINUE;
        }
        
        @Override
        public void visitExit(Clustering root) {
           root.sortChildren(this::compare);
        }
        
        /**
         * Groups sort before items, and within one kind ObjectUtils.compare orders by name,
         * placing null names first.
         */
        private int compare(ClusterComponent a, ClusterComponent b) {
            int result = 0;
            if (a instanceof ClusterGroup) {
                result = b instanceof ClusterGroup ? 0 : -1;
            }
            else {
                result = b instanceof ClusterGroup ? 1 : 0;
            }
            if (result == 0) {
                result = ObjectUtils.compare(a.getName(), b.getName());
            }
            return result;
        }
    }
}
