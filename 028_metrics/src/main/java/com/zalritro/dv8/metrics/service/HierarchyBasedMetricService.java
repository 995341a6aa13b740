/*
 * Base for metrics computed from a layered clustering and a dependency matrix. Subclasses
 * implement the bidirectional compute. The plain overload accepts only a SimpleDependencyMatrix,
 * converts it and hands it on, and throws UnsupportedOperationException for any other type. The
 * two helpers provide name-to-index lookup and a test for modules with no structural dependency.
 */
package com.zalritro.dv8.metrics.service;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyTypeFamily;
import com.zalritro.dv8.matrix.internal.SimpleBidiDependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrix;
import com.zalritro.dv8.util.Location;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
@Licensed(features = { "dv8.dr-hier", "dv8.metrics" })
public abstract class HierarchyBasedMetricService {

    public abstract double[] compute(BidiDependencyMatrix<String> matrix, Clustering root);

    public double[] compute(DependencyMatrix<String> matrix, Clustering root) {
        if (matrix instanceof SimpleDependencyMatrix) {
            SimpleDependencyMatrix simple = (SimpleDependencyMatrix) matrix;
            return compute(SimpleBidiDependencyMatrix.from(simple), root);
        }
        throw new UnsupportedOperationException();
    }

    // Indices follow the order of getVariables, starting at 0; if a name repeats, its last
    // position wins.
    protected final TObjectIntMap<String> getVariableIndexMap(DependencyMatrix<String> source) {
        TObjectIntMap<String> result = new TObjectIntHashMap<>();
        int index = 0;
        for (String var : source.getVariables()) {
            result.put(var, index++);
        }
        return result;
    }

    // Returns true only if no item has a structural dependency in any outgoing or incoming cell,
    // including cells linking two items of the collection. An empty collection gives true.
    protected final boolean isIsolatedModule(BidiDependencyMatrix<String> matrix,
            Collection<String> items, TObjectIntMap<String> variableIndices) {

        boolean result = true;
        nextItem: for (String src : items) {
            int sourceIndex = variableIndices.get(src);

            Collection<Location> cell = matrix.getOutgoing(sourceIndex);
            for (Location pos : cell) {
                Collection<? extends Dependency<String>> deps = matrix.get(pos);
                boolean hasStructural = deps.stream()
                        .anyMatch(DependencyTypeFamily::isStructural);
                // Once result is false it stays false, so leaving the loops early only skips cells
                // that can no longer change the answer.
                if (hasStructural) {
                    result = false;
                    break;
                }
            }

            cell = matrix.getIncoming(sourceIndex);
            for (Location pos : cell) {
                Collection<? extends Dependency<String>> deps = matrix.get(pos);
                boolean hasStructural = deps.stream()
                        .anyMatch(DependencyTypeFamily::isStructural);
                if (hasStructural) {
                    result = false;
                    continue nextItem;
                }
            }
        }
        return result;
    }
}
