/*
 * Merges dependency matrices by folding them pairwise from left to right. Each pair step collects
 * the union of both variable sets and assigns fresh indices. It unions the dependency types by id
 * and moves every dependency into a cell keyed by its new row and column. In each cell it keeps
 * only the first dependency of each type, and the result is built through an
 * UnorderedDependencyMatrixBuilder. Because indices are reassigned on each step, a variable's
 * position in the result need not match its position in any input.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.MergeDependencyMatrixService;
import com.zalritro.dv8.util.Location;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Licensed("dv8.core")
@Service
public class SimpleMergeDependencyMatrixService<V> implements MergeDependencyMatrixService<V> {
    @Override
    public DependencyMatrix<V> merge(DependencyMatrix<V> dm1, DependencyMatrix<V> dm2) {
        // The first matrix is placed first, so where both matrices hold a dependency of the same
        // type in the same cell, the one from dm1 is kept.
        List<DependencyMatrix<V>> matrixList = new ArrayList<>(2);
        matrixList.add(dm1);
        matrixList.add(dm2);
        return merge(matrixList);
    }

    @Override
    public DependencyMatrix<V> merge(Collection<DependencyMatrix<V>> matrices) {
        // Handle trivial cases first
        if (matrices.isEmpty()) {
            // With a single matrix the loop below never runs, so that same instance is returned
            // without being rebuilt.
            return null;
        }

        Iterator<DependencyMatrix<V>> iter = matrices.iterator();
        DependencyMatrix<V> result = iter.next();

        // Three matrices m1, m2, m3 are combined as mergePair(mergePair(m1, m2), m3), and each
        // step builds a new matrix.
        while (iter.hasNext()) {
            result = mergePair(result, iter.next());
        }

        return result;
    }

    private DependencyMatrix<V> mergePair(DependencyMatrix<V> first, DependencyMatrix<V> second) {
        // Indices follow the iteration order of this HashSet, not the order of either input
        // matrix.
        final Set<V> variables = mergeVariables(first.getVariables(), second.getVariables());
        final TObjectIntMap<V> varMap = new TObjectIntHashMap<>();
        final DependencyMatrixBuilder<V> builder = UnorderedDependencyMatrixBuilder.create(variables.size());
        int index = 0;
        for (V v : variables) {
            builder.addVariable(v);
            varMap.put(v, index++);
        }

        // Keyed by type id, so a type from the second matrix replaces one from the first with the
        // same id, and every rebuilt dependency then shares one type instance per id.
        final TIntObjectMap<DependencyType> depTypeMap = new TIntObjectHashMap<>();
        addDependencyTypes(depTypeMap, first.getDependencyTypes());
        addDependencyTypes(depTypeMap, second.getDependencyTypes());
        builder.addAllDependencyTypes(depTypeMap.valueCollection());

        // Now add all dependencies between the variables.
        List<List<Dependency<V>>> allDependencies = new ArrayList<>(first.getAllDependencies());
        for (List<Dependency<V>> deps : second.getAllDependencies()) {
            allDependencies.add(deps);
        }

        final Map<Location, List<Dependency<V>>> orderedDepsMap = computeCells(depTypeMap, varMap, allDependencies);
        addDependencies(orderedDepsMap, builder);

        return builder.build();
    }

    private void addDependencyTypes(TIntObjectMap<DependencyType> map, Collection<DependencyType> dependencyTypes) {
        for (DependencyType depType : dependencyTypes) {
            map.put(depType.getId(), depType);
        }
    }

    private void addDependencies(Map<Location, List<Dependency<V>>> depsMap, DependencyMatrixBuilder<V> builder) {
        for (List<Dependency<V>> cell : depsMap.values()) {
            for (Dependency<V> dep : cell) {
                builder.addDependency(dep.getSourceIndex(), dep.getTargetIndex(), dep.getType(), dep.getWeight(),
                        dep.getDetails());
            }
        }
    }

    private Map<Location, List<Dependency<V>>> computeCells(TIntObjectMap<DependencyType> depTypeMap,
                                                            TObjectIntMap<V> varMap,
                                                            List<List<Dependency<V>>> allDependencies) {

        final Map<Location, List<Dependency<V>>> depsMap = new HashMap<>();

        for (List<Dependency<V>> deps : allDependencies) {
            // Only element 0 supplies source and target, so each inner list must be non-empty and
            // all of its entries must share that source and target.
            V src = deps.get(0).getSource();
            V tgt = deps.get(0).getTarget();
            int row = varMap.get(src);
            int col = varMap.get(tgt);
            // The dependencies are rebuilt with row and column from the merged index map, so the
            // input indices are discarded.
            List<Dependency<V>> unified = createUnifiedDeps(depTypeMap, deps, row, src, col, tgt);

            Location cell = new Location(row, col);
            // If both inputs hold cell (A,B) with a type of weight 2 in the first and weight 5 in
            // the second, the cell keeps only the weight 2 entry.
            if (depsMap.containsKey(cell)) {
                mergeDependencies(depsMap.get(cell), unified);
            } else {
                depsMap.put(cell, unified);
            }
        }

        return depsMap;
    }

    private List<Dependency<V>> createUnifiedDeps(TIntObjectMap<DependencyType> depTypeMap, List<Dependency<V>> deps,
                                                  int row, V src, int col, V tgt) {
        final List<Dependency<V>> unified = new ArrayList<>();

        for (Dependency<V> dep : deps) {
            int id = dep.getType().getId();
            // The type is looked up by id so that the instance registered in depTypeMap is used,
            // which keeps the equals check in mergeDependencies consistent across the two inputs.
            unified.add(new SimpleDependency<>(row, src, col, tgt, depTypeMap.get(id), dep.getWeight(), dep.getDetails
                    ()));
        }

        return unified;
    }

    // Adds only dependencies whose type is not yet present in the cell
    private void mergeDependencies(List<Dependency<V>> list, List<Dependency<V>> deps) {
        for (Dependency<V> dep : deps) {
            // The check also sees entries added earlier in this same loop, so repeated types
            // within deps are dropped after their first occurrence.
            if (list.stream().map(Dependency::getType).noneMatch(type -> dep.getType().equals(type))) {
                list.add(dep);
            }
        }
    }

    private Set<V> mergeVariables(Collection<V> l1, Collection<V> l2) {
        // Variables present in both collections collapse into one entry.
        Set<V> variables = new HashSet<>(l1);
        variables.addAll(l2);
        return variables;
    }
}
