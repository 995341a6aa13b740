/*
 * Computes propagation cost: the share of ordered item pairs linked by a chain of dependencies,
 * with each item counting as reaching itself. Dependencies become an adjacency list from target to
 * source, and a depth-first search from every item fills a boolean reachability matrix. Set cells
 * are counted and divided by size squared, once for all items and once without items that appear
 * in no dependency.
 */
package com.zalritro.dv8.metrics.service;

import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.metrics")
public class PropagationCostService {
    public static final double MINIMUM_DEP = 1.0;

    public <V> double[] compute(DependencyMatrix<V> matrix) {

        TIntObjectMap<TIntSet> adjList =  adjacencyList(matrix);
        boolean[][] transiveClosure = getTransitiveClosure(adjList);
        int numIsolatedItems = computeNumberOfIsolatedItems(matrix);
        int size = adjList.size();
        double[] pc = calcPropagationCosts(transiveClosure, size, numIsolatedItems);

        return new double[] { pc[0], pc[1], numIsolatedItems };
    }

    private boolean[][] getTransitiveClosure(TIntObjectMap<TIntSet> adjList) {

        int size = adjList.size();
        boolean[][] tc = new boolean[size][size];
        for (int i = 0; i < size; i++) {
            Arrays.fill(tc[i], false);
        }

        for (int key : adjList.keys()) {
            traversalDFS(key, key, tc, adjList);
        }
        return tc;
    }

    /**
     * Marks v as reachable from s and recurses into unmarked targets. The mark is set before
     * recursing, so cycles terminate, and returning true lets forEach visit every target.
     */
    private void traversalDFS(int s, int v, boolean[][] tc, TIntObjectMap<TIntSet> adj) {
        tc[s][v] = true;
        adj.get(v).forEach(target -> {
            if (!tc[s][target])
                traversalDFS(s, target, tc, adj);

            return true;
        });
    }

    private <V> TIntObjectMap<TIntSet> adjacencyList(DependencyMatrix<V> matrix) {
        TIntObjectMap<TIntSet> adjList = new TIntObjectHashMap<>();
        // Every index gets a set even without dependencies, so traversalDFS never looks up a
        // missing entry and the list's size equals the matrix size.
        for (int i = 0; i < matrix.getSize(); i++) {
            adjList.put(i, new TIntHashSet());
        }

        for (List<? extends Dependency<V>> deps : matrix.getAllDependencies()) {
            // Indices come from the first dependency in each list; the edge runs from the target's
            // index to the source's.
            int row = deps.get(0).getSourceIndex();
            int col = deps.get(0).getTargetIndex();
            adjList.get(col).add(row);
        }
        return adjList;
    }

    /**
     * Example: dependencies 0 to 1 and 1 to 2 give edges 1 to 0 and 2 to 1. Item 2 reaches 3
     * items, item 1 reaches 2 and item 0 reaches 1, so the count is 6 and the cost 6/9. Adding an
     * item with no dependency gives 7/16, while the excluded cost stays 6/9.
     */
    private double[] calcPropagationCosts(boolean[][] transiveClosure, int size, int numIsolatedItems) {
        int count = 0;
        for (boolean[] row : transiveClosure) {
            for (boolean reachable : row) {
                if (reachable) {
                    count++;
                }
            }
        }

        // Each isolated item contributes only its diagonal cell, so subtracting the count removes
        // exactly those. When every item is isolated, nothing is left to exclude.
        if (numIsolatedItems == size)
            numIsolatedItems = 0;
        return new double[] { propagationCost(count, size),
                propagationCost((count - numIsolatedItems), (size - numIsolatedItems)) };
    }

    private double propagationCost(int e, int size) {
        double denominator = size * size;
        if (e == 0) {
            return MINIMUM_DEP / denominator;
        }
        return e / denominator;
    }

    private <V> int computeNumberOfIsolatedItems(DependencyMatrix<V> matrix) {
        TIntSet set = new TIntHashSet();
        for (List<? extends Dependency<V>> deps : matrix.getAllDependencies()) {
            set.add(deps.get(0).getSourceIndex());
            set.add(deps.get(0).getTargetIndex());
        }

        return matrix.getSize() - set.size();
    }
}
