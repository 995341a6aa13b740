/*
 * Finds files with a history dependency that meets the co-change threshold but no structural
 * dependency in either direction, and reports them grouped around a few centre files. Qualifying
 * matrix cells become unordered index pairs. These are merged into an undirected adjacency list,
 * one side of each isolated two-file pair is pruned, and a greedy cover then picks centres that
 * reach every file seen in a pair. Each chosen centre yields an instance: a one-element list
 * holding the centre, and a list of its neighbours.
 */
package com.zalritro.dv8.archissue.service.detector;

import com.zalritro.dv8.archissue.service.ParameterConfig;
import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.archissue.service.model.ArchIssueType;
import com.zalritro.dv8.archissue.service.util.RelationUtil;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyTypeFamily;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ModularityViolationDetector extends AbstractDetector {

    private final ArchIssueType issueType = ArchIssueType.MODULARITY_VIOLATION;

    @Override
    public ArchIssue process(ParameterConfig config) {
        return detectMOVInstances(config.getDependencyMatrix(), config.getDrhier(), config.getMovCochangeThreshold());
    }

    private ArchIssue detectMOVInstances(DependencyMatrix<String> matrix, Clustering root,
                                         int cochangeThr) {
        List<List<TIntList>> detailedIndices = new ArrayList<>();
        TObjectIntMap<String> varMap = getVariableIndexMap(matrix);
        Map<CochangePair, Double> pairs = new HashMap<>();
        TIntSet set = new TIntHashSet();
        for (List<Dependency<String>> deps : matrix.getAllDependencies()) {
            String src = deps.get(0).getSource();
            String tgt = deps.get(0).getTarget();
            int row = varMap.get(src);
            int col = varMap.get(tgt);
            // A structural link in either direction rules the pair out, so the reverse cell is
            // checked as well as the current one.
            if (RelationUtil.hasStructDep(deps)
                    || RelationUtil.hasStructDep(matrix.get(col, row)))
                continue;
            if (RelationUtil.hasHistoryDep(deps, cochangeThr)) {
                for (Dependency<String> dep : deps) {
                    if (DependencyTypeFamily.isHistorical(dep)) {
                        double weight = dep.getWeight();
                        // Both orders of two files give the same key, so a pair seen from both
                        // cells is stored once; the weight is overwritten by later entries and
                        // only the keys are used below. The set collects every file in some pair,
                        // which is the target the cover must reach.
                        pairs.put(new CochangePair(row, col), weight);
                        set.add(row);
                        set.add(col);
                    }
                }
            }
        }
        TIntObjectMap<TIntList> adjacencyList = combineCochangePair(pairs);
        // Must run before filter: a removed key no longer offers its neighbourhood as a candidate,
        // but its node is still in the set and gets covered through its partner's list.
        removeTwoNodeDuplicate(adjacencyList);
        TIntSet keys = filter(adjacencyList, set);
        if (adjacencyList.size() > 0) {
            for (int key : adjacencyList.keys()) {
                if (keys.contains(key)) {
                    List<TIntList> detailedInstance = new ArrayList<>();
                    TIntList keyList = createList(key);
                    detailedInstance.add(keyList);
                    detailedInstance.add(adjacencyList.get(key));
                    detailedIndices.add(detailedInstance);
                }
            }
        }
        return constructArchIssue(matrix, detailedIndices, issueType);
    }

    /**
     * Greedy set cover over closed neighbourhoods. Each round picks the unchosen key whose list
     * adds the most uncovered nodes, with ties going to the first key met in hash order. It stops
     * when every node in set is covered or no key adds anything. For pairs (0,1),(0,2),(3,4) with
     * 4's entry pruned, round one picks 0 covering {0,1,2} and round two picks 3 adding {3,4}.
     * Five covered nodes then equal the set size.
     */
    private TIntSet filter(TIntObjectMap<TIntList> adjacencyList, TIntSet set) {
        TIntObjectMap<TIntList> map = constructMap(adjacencyList);
        TIntSet distinctNodes = new TIntHashSet();
        TIntSet keys = new TIntHashSet();
        while (distinctNodes.size() < set.size()) {
            // Starting from the current cover means a candidate must strictly grow it. Once
            // nothing new can be added, bestKey stays -1 and the loop ends.
            TIntSet bestCover = new TIntHashSet(distinctNodes);
            int bestKey = -1;
            for (int index : map.keys()) {
                if (keys.contains(index))
                    continue;
                TIntList nodes = map.get(index);
                TIntSet cover = new TIntHashSet(distinctNodes);
                cover.addAll(nodes);
                if (bestCover.size() < cover.size()) {
                    bestCover = new TIntHashSet(cover);
                    bestKey = index;
                }
            }
            if (bestKey == -1)
                break;
            else {
                keys.add(bestKey);
                distinctNodes.addAll(bestCover);
            }
        }
        return keys;
    }

    /**
     * Each list starts with the key itself, so choosing a key also covers that key and not only
     * its neighbours.
     */
    private TIntObjectMap<TIntList> constructMap(TIntObjectMap<TIntList> adjacencyList) {
        TIntObjectMap<TIntList> map = new TIntObjectHashMap<>();
        for (int key : adjacencyList.keys()) {
            map.put(key, new TIntArrayList());
            map.get(key).add(key);
            map.get(key).addAll(adjacencyList.get(key));
        }
        return map;
    }

    /**
     * For a file with exactly one neighbour, its pair is recorded the first time it is met; if the
     * same pair comes up again from the partner's side, that partner's entry is dropped. An
     * isolated two-file pair thus keeps only the key seen first in hash order. Removal is deferred
     * so the map is not changed while its keys are iterated.
     */
    private void removeTwoNodeDuplicate(TIntObjectMap<TIntList> adjacencyList) {
        Set<CochangePair> pairSet = new HashSet<>();
        TIntList keys = new TIntArrayList();
        for (int key : adjacencyList.keys()) {
            if (adjacencyList.get(key).size() == 1) {
                CochangePair ccp = new CochangePair(key, adjacencyList.get(key).get(0));
                if (!pairSet.contains(ccp)) {
                    pairSet.add(ccp);
                } else {
                    keys.add(key);
                }
            }
        }
        for (int key : keys.toArray()) {
            adjacencyList.remove(key);
        }
    }

    private TIntObjectMap<TIntList> combineCochangePair(Map<CochangePair, Double> pairs) {
        TIntObjectMap<TIntList> adjacencyList = new TIntObjectHashMap<>();
        for (CochangePair ccp : pairs.keySet()) {
            if (!adjacencyList.containsKey(ccp.index1))
                adjacencyList.put(ccp.index1, new TIntArrayList());
            if (!adjacencyList.containsKey(ccp.index2))
                adjacencyList.put(ccp.index2, new TIntArrayList());
            adjacencyList.get(ccp.index1).add(ccp.index2);
            adjacencyList.get(ccp.index2).add(ccp.index1);
        }
        return adjacencyList;
    }

    private TIntList createList(int index) {
        TIntList list = new TIntArrayList();
        list.add(index);
        return list;
    }

    /**
     * Unordered index pair: the constructor stores the smaller index first, so (3,1) and (1,3) are
     * equal and hash alike, and a HashMap or HashSet treats both directions as one pair.
     */
    private class CochangePair {
        private final int index1;
        private final int index2;

        CochangePair(int index1, int index2) {
            if (index1 < index2) {
                this.index1 = index1;
                this.index2 = index2;
            } else {
                this.index1 = index2;
                this.index2 = index1;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || this.getClass() != obj.getClass())
                return false;
            ModularityViolationDetector.CochangePair ccp = (ModularityViolationDetector.CochangePair) obj;
            if (this.index1 == ccp.index1 && this.index2 == ccp.index2) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.index1, this.index2);
        }

        @Override
        public String toString() {
            return String.format("[%d,%d]", index1, index2);
        }
    }
}
