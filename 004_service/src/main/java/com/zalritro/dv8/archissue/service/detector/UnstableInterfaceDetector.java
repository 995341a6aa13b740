/*
 * Flags files that many others depend on structurally and that also change together with those
 * dependents. Each matrix cell adds its source to the target's structural list. If the cell meets
 * the co-change threshold, the source also goes on the target's history list. A target becomes an
 * instance of itself plus all its co-changing files when both counts pass their thresholds.
 */
package com.zalritro.dv8.archissue.service.detector;

import com.zalritro.dv8.archissue.service.ParameterConfig;
import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.archissue.service.model.ArchIssueType;
import com.zalritro.dv8.archissue.service.util.RelationUtil;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnstableInterfaceDetector extends AbstractDetector {

    private final ArchIssueType issueType = ArchIssueType.UNSTABLE_INTERFACE;

    @Override
    public ArchIssue process(ParameterConfig config) {
        return getUnstableInterfaceIssue(config.getDependencyMatrix(), config.getUifCochangeThreshold(),
                config.getHistoryImpactThreshold(), config.getStructImpactThreshold());
    }

    /**
     * Per-file record of dependents: sources with a structural link to this file, and sources
     * co-changing with it at or above the threshold.
     */
    private class Scope {
        TIntList structItems = new TIntArrayList();
        TIntList historyItems = new TIntArrayList();
    }

    private ArchIssue getUnstableInterfaceIssue(DependencyMatrix<String> matrix,
                                                int cochangeThreshold, int historyImpactThreshold,
                                                double structImpactThreshold) {
        // The cast truncates, so a threshold of 2.9 requires at least two structural dependents.
        int structImpact = (int) structImpactThreshold;
        List<String> variables = matrix.getVariables();
        HashMap<Integer, Scope> candidates = new HashMap<>();
        for (int i = 0; i < variables.size(); i++)
            candidates.put(i, new Scope());
        TObjectIntMap<String> varMap = getVariableIndexMap(matrix);
        for (List<Dependency<String>> deps : matrix.getAllDependencies()) {
            String src = deps.get(0).getSource();
            String tgt = deps.get(0).getTarget();
            int row = varMap.get(src);
            int col = varMap.get(tgt);
            if (RelationUtil.hasStructDep(deps))
                candidates.get(col).structItems.add(row);
            if (RelationUtil.hasHistoryDep(deps, cochangeThreshold))
                candidates.get(col).historyItems.add(row);
        }
        // Caps the structural threshold at the number of files.
        structImpact = structImpact < variables.size() ? structImpact : variables.size();
        List<List<TIntList>> detailedIndices = new ArrayList<>();
        for (int col : candidates.keySet()) {
            if (candidates.get(col).structItems.size() >= structImpact) {
                TIntList copy = new TIntArrayList(candidates.get(col).historyItems);
                // Counts dependents that are both structural and co-changing; each cell is visited
                // once, so a source appears at most once per list. With a structural threshold of
                // 2, structural {1,2,3}, history {2,4} and a history threshold of 1, the overlap
                // {2} passes. The instance is [col], [2,4], since the affected list keeps every
                // co-changing file, not only the overlap.
                copy.retainAll(candidates.get(col).structItems);
                if (copy.size() >= historyImpactThreshold) {
                    TIntList affected = new TIntArrayList(candidates.get(col).historyItems);
                    List<TIntList> detailedInstance = new ArrayList<>();
                    TIntList uif = new TIntArrayList();
                    uif.add(col);
                    detailedInstance.add(uif);
                    detailedInstance.add(affected);
                    detailedIndices.add(detailedInstance);
                }
            }
        }
        return constructArchIssue(matrix, detailedIndices, issueType);
    }
}
