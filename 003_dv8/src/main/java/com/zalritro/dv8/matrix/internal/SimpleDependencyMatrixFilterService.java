/*
 * Builds reduced copies of a dependency matrix through SimpleDependencyMatrixBuilder. One filter
 * keeps every variable and only the dependencies of the chosen types. Another keeps only the
 * chosen variables, renumbered in ascending order of their original indices, with the dependencies
 * among them. The structural and historical extractors pick types with DependencyTypeFamily and
 * hand them to the type filter. Each dependency is copied with its type, weight and details.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFilterService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeFamily;
import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;

import gnu.trove.TIntCollection;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class SimpleDependencyMatrixFilterService<V> implements DependencyMatrixFilterService<V> {

    @Override
    public DependencyMatrix<V> filterByDependencyTypes(
            DependencyMatrix<V> source,
            Collection<? extends DependencyType> includedTypes) {
        // Variables and their indices stay the same, so dependencies keep their original source
        // and target indices.
        SimpleDependencyMatrixBuilder<V> builder = SimpleDependencyMatrixBuilder.create(source.getSize());
        builder.addAllVariables(source.getVariables());
        for (final DependencyType dependencyType : source.getDependencyTypes()) {
            // A type is registered only if it is both in the source and in includedTypes; listed
            // types the source lacks are ignored.
            if (includedTypes.contains (dependencyType)) {
                builder.addDependencyType(dependencyType);
            }
        }
        for (final List<Dependency<V>> cell : source.getAllDependencies()) {
            for (final Dependency dep : cell) {
                if (includedTypes.contains(dep.getType())) {
                    builder.addDependency(
                            dep.getSourceIndex(), dep.getTargetIndex(),
                            dep.getType(), dep.getWeight(), dep.getDetails());
                }
            }
        }
        return builder.build();
    }

    @Override
    public DependencyMatrix<V> filterByVariables(FilteredBidiDependencyMatrix<V> source) {
        // Uses the indices that the filtered view reports as enabled.
        return filterByVariables(source, source.getEnabledVariableIndices());
    }

    @Override
    public DependencyMatrix<V> filterByVariables (
            DependencyMatrix<V> source,
            TIntCollection includedVariables) {
        TIntArrayList sortedVars = new TIntArrayList(includedVariables);
        // Sorting keeps the kept variables in their original relative order in the new matrix.
        sortedVars.sort();
        SimpleDependencyMatrixBuilder<V> builder = SimpleDependencyMatrixBuilder.create(sortedVars.size());
        builder.addAllDependencyTypes(source.getDependencyTypes());
        TIntIntMap indexMap = new TIntIntHashMap();
        for(int i=0; i<sortedVars.size(); i++) {
            int originalIndex = sortedVars.get(i);
            builder.addVariable(source.getVariable(originalIndex));
            // With distinct indices, indexMap.size() before each put equals i, so included {7, 2,
            // 5} sorts to [2, 5, 7] and maps 2→0, 5→1, 7→2.
            indexMap.put(originalIndex, indexMap.size());
        }

        for (final List<Dependency<V>> cell : source.getAllDependencies()) {
            // All dependencies of one cell share its source and target, so the first one decides
            // whether the whole cell is kept.
            Dependency first = cell.iterator().next();
            int sourceIndex = first.getSourceIndex();
            int targetIndex = first.getTargetIndex();
            // A dependency survives only if both ends are kept: with the map above, 5→7 becomes
            // 1→2 and 2→3 is dropped.
            if (indexMap.containsKey(sourceIndex)
                    && indexMap.containsKey(targetIndex)) {
                for (final Dependency dep : cell) {
                    int mappedSourceIndex = indexMap.get(sourceIndex);
                    int mappedTargetIndex = indexMap.get(targetIndex);
                    builder.addDependency(
                            mappedSourceIndex, mappedTargetIndex,
                            dep.getType(), dep.getWeight(), dep.getDetails());
                }
            }
        }

        return builder.build();
    }

    @Override
    public DependencyMatrix<V> extractStructMatrix (DependencyMatrix<V> source) {
        Collection<DependencyType> filtered = filterStructDep (source.getDependencyTypes());
        return filterByDependencyTypes(source, filtered);
    }

    @Override
    public DependencyMatrix<V> extractHistoryMatrix (DependencyMatrix<V> source) {
        Collection<DependencyType> filtered = filterHistoryDep (source.getDependencyTypes());
        return filterByDependencyTypes(source, filtered);
    }

    @Override
    public Collection<DependencyType> filterStructDep (
            Collection<DependencyType> source) {
        // The order of the source types is kept, since the stream is filtered and collected into a
        // list.
        return source.stream().filter(
                (type) -> DependencyTypeFamily.isStructural(type)).collect(Collectors.toList());
    }

    @Override
    public Collection<DependencyType> filterHistoryDep (
            Collection<DependencyType> source) {
        return source.stream().filter(
                (type) -> DependencyTypeFamily.isHistorical(type)).collect(Collectors.toList());
    }

}
