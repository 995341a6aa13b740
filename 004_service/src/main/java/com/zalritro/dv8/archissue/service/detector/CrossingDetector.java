/*
 * Finds crossings: an element that many others depend on and that itself depends on many others.
 * Each counted link must carry both a structural dependency and a history dependency at the
 * crossing co-change threshold, as judged by RelationUtil. checkCrossingFanIn collects the
 * qualifying sources of each target and keeps targets that meet the fan-in size.
 * checkCrossingFanOut then scans each kept target's own row and keeps those that meet the fan-out
 * size. Each survivor becomes a three-role instance (dependees, the centre, dependents) passed to
 * constructArchIssue.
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
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CrossingDetector extends AbstractDetector
{
    private final ArchIssueType issueType = ArchIssueType.CROSSING;

    @Override
    public ArchIssue process(ParameterConfig config)
    {
        return this.detectCrossingInstances(config.getDependencyMatrix(),
                config.getCrsCochangeThreshold(), config.getCrossingFanIn(),
                config.getCrossingFanOut());
    }

    private ArchIssue detectCrossingInstances(DependencyMatrix<String> matrix,
                                              int cochangeThreshold, int crossingFanIn, int crossingFanOut)
    {
        // checkCrossingFanIn
        TIntObjectMap<TIntSet> dependentMap = new TIntObjectHashMap<TIntSet>();
        this.checkCrossingFanIn(matrix, cochangeThreshold, crossingFanIn,
                dependentMap);
        List<List<TIntList>> detailedIndices = new ArrayList<List<TIntList>>();
        this.checkCrossingFanOut(dependentMap, matrix, cochangeThreshold,
                crossingFanOut, detailedIndices);

        return this.constructArchIssue(matrix, detailedIndices, this.issueType);
    }

    private void checkCrossingFanIn(DependencyMatrix<String> matrix,
            int cochangeThreshold, int crossingFanIn,
            TIntObjectMap<TIntSet> dependentMap)
    {
        TObjectIntMap<String> varMap = super.getVariableIndexMap(matrix);

        TIntObjectMap<TIntSet> cands = new TIntObjectHashMap<TIntSet>();

        for (List<Dependency<String>> deps : matrix.getAllDependencies())
        {
            String src = deps.get(0).getSource();
            String tgt = deps.get(0).getTarget();
            int row = varMap.get(src);
            int col = varMap.get(tgt);

            // Row is the source and col the target, so cands maps each target to the distinct
            // sources that depend on it through a qualifying cell.
            if (RelationUtil.hasStructDep(deps)
                    && RelationUtil.hasHistoryDep(deps, cochangeThreshold))
            {
                if (!cands.containsKey(col))
                {
                    cands.put(col, new TIntHashSet());
                }

                cands.get(col).add(row);
            }
        }

        for (int col : cands.keys())
        {
            // Targets with fewer than crossingFanIn dependents are dropped; dependentMap is the
            // only output of this pass.
            if (cands.get(col).size() >= crossingFanIn)
            {
                dependentMap.put(col, cands.get(col));
            }
        }
        cands.clear();
    }

    private void checkCrossingFanOut(TIntObjectMap<TIntSet> dependentMap,
            DependencyMatrix<String> matrix, int cochangeThr,
            int crossingFanOut, List<List<TIntList>> detailedIndices)
    {
        TIntObjectMap<TIntSet> cands = new TIntObjectHashMap<TIntSet>();

        // Each fan-in survivor is now read as a row, and every column of that row is tested, so
        // the collected columns are the variables it depends on through qualifying cells.
        for (int row : dependentMap.keys())
        {
            for (int col = 0; col < matrix.getVariables().size(); ++col)
            {
                Collection<Dependency<String>> deps = matrix.get(row, col);
                if (RelationUtil.hasStructDep(deps)
                        && RelationUtil.hasHistoryDep(deps, cochangeThr))
                {
                    if (!cands.containsKey(row))
                    {
                        cands.put(row, new TIntHashSet());
                    }

                    cands.get(row).add(col);
                }
            }
        }

        // The iteration order of the cands keys is unspecified, so equal-sized instances can be
        // named in any order after the stable sort.
        for (int row : cands.keys())
        {
            // Worked example with both sizes 4: centre X has dependents {a, b, c, d, e} and
            // depends on {c, f, g, h}. The instance is [c, f, g, h], [X], [a, b, d, e], with a
            // total of 9 for sorting. The order inside each role follows hash-set iteration.
            if (cands.get(row).size() >= crossingFanOut)
            {
                List<TIntList> detailedInstance = new ArrayList<>();
                TIntSet dependees = new TIntHashSet();
                dependees.addAll(cands.get(row));
                detailedInstance.add(new TIntArrayList(dependees));
                TIntList center = new TIntArrayList();
                center.add(row);
                detailedInstance.add(center);
                TIntSet dependents = this.eliminateDuplicate(dependees,
                        dependentMap.get(row));
                detailedInstance.add(new TIntArrayList(dependents));
                detailedIndices.add(detailedInstance);
            }
        }
    }

    /**
     * Works on copies, so neither the dependee set nor the set stored in dependentMap is changed.
     * An element found in both roles is kept only among the dependees.
     */
    private TIntSet eliminateDuplicate(TIntSet dependees, TIntSet dependents)
    {
        TIntSet copy1 = new TIntHashSet(dependees);
        TIntSet copy2 = new TIntHashSet(dependents);
        copy2.removeAll(copy1);
        return copy2;
    }
}
