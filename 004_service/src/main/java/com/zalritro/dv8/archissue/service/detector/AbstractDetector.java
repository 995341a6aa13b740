/*
 * Shared base for detectors that turn groups of matrix indices into an ArchIssue. A subclass finds
 * instances, each a list of role lists of variable positions, and passes them to
 * constructArchIssue. That method sorts the instances by total size and flattens each one to a
 * single index list. Through constructMap it builds a sub-matrix and role-grouped names per
 * instance, then counts distinct indices across all instances. getVariableIndexMap gives
 * subclasses the name-to-position lookup they need to turn dependency endpoints back into matrix
 * indices.
 */
package com.zalritro.dv8.archissue.service.detector;

import com.zalritro.dv8.archissue.service.ParameterConfig;
import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.archissue.service.model.ArchIssueType;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixBuilder;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDetector
{
    public abstract ArchIssue process(ParameterConfig config);

    /**
     * Maps the name at position i of getVariables() to i; if a name appears twice, the later
     * position wins because put overwrites.
     */
    protected final TObjectIntMap<String> getVariableIndexMap(DependencyMatrix<String> source)
    {
        TObjectIntMap<String> retMap = new TObjectIntHashMap<String>();

        List<String> variables = source.getVariables();

        for (int i = 0; i < variables.size(); ++i)
        {
            retMap.put(variables.get(i), i);
        }
        return retMap;
    }

    protected final ArchIssue constructArchIssue(DependencyMatrix<String> dsm,
            List<List<TIntList>> detailedIndices, ArchIssueType type)
    {
        // Sorts in descending order by the total number of indices over all role lists, so the
        // largest instance is named "1". For example, totals 3 (one list of 3) and 7 (lists of 2,
        // 1 and 4) put the second instance first. Collections.sort is stable, so equal-sized
        // instances keep the subclass's order.
        Collections.sort(detailedIndices, new Comparator<List<TIntList>>()
        {

            public int compare(List<TIntList> ins1, List<TIntList> ins2)
            {
                Integer size1 = this.getSize(ins1);
                Integer size2 = this.getSize(ins2);

                return size2.compareTo(size1);
            }

            private Integer getSize(List<TIntList> ins)
            {
                int size = 0;
                for (TIntList list : ins)
                {
                    size += list.size();
                }

                return new Integer(size);
            }
        });

        // Each instance's role lists are concatenated in order, so an index that appears in two
        // roles appears twice in the flattened list.
        List<TIntList> indices = new ArrayList<TIntList>();
        for (int i = 0; i < detailedIndices.size(); i++)
        {
            List<TIntList> ins = detailedIndices.get(i);
            indices.add(new TIntArrayList());
            for (TIntList list : ins)
            {
                indices.get(i).addAll(list);
            }
        }
        Map<String, DependencyMatrix<String>> matrixMap = new HashMap<String, DependencyMatrix<String>>();
        Map<String, List<List<String>>> detailedInstanceMap = new HashMap<String, List<List<String>>>();

        constructMap(dsm, indices, detailedIndices, type, matrixMap, detailedInstanceMap);

        Map<String, List<String>> instanceMap = new HashMap<String, List<String>>();

        for (String key : matrixMap.keySet())
        {
            instanceMap.put(key, matrixMap.get(key).getVariables());
        }

        // The distinct count and indices.size() both cover every instance, including any that
        // constructMap skipped for having no matrix.
        int size = this.getArchissueDistinctItems(indices).size();
        // Returns null when no instance produced a matrix, which includes the case of an empty
        // detailedIndices, so callers get null rather than an empty issue.
        if (matrixMap.size() > 0)
        {
            return new ArchIssue(type, instanceMap, detailedInstanceMap,
                    matrixMap, indices.size(), size);
        }

        return null;
    }

    protected void constructMap(DependencyMatrix<String> dsm, List<TIntList> indices,
            List<List<TIntList>> detailedIndices, ArchIssueType type,
            Map<String, DependencyMatrix<String>> matrixMap,
            Map<String, List<List<String>>> detailedInstanceMap)
    {
        for (int i = 0; i < indices.size(); ++i)
        {
            TIntList indexList = indices.get(i);
            DependencyMatrix<String> issueMatrix = getIssueMatrix(dsm, indexList);
            List<List<String>> detailedInstance = getDetailedInstance(dsm,
                    detailedIndices.get(i));
            if (issueMatrix != null)
            {
                // Names follow the position after sorting and skip any instance whose index list
                // was empty. Keys can therefore have gaps, such as "1" and "3", but the two maps
                // always share the same keys.
                String name = String.valueOf(i + 1);
                matrixMap.put(name, issueMatrix);
                detailedInstanceMap.put(name, detailedInstance);
            }
        }

    }

    /**
     * Keeps the role grouping that flattening drops: each role list becomes a list of variable
     * names in the same order.
     */
    private List<List<String>> getDetailedInstance(DependencyMatrix<String> dsm,
            List<TIntList> insIndices)
    {
        List<List<String>> detailedInstance = new ArrayList<List<String>>();
        List<String> variables = dsm.getVariables();
        for (int i = 0; i < insIndices.size(); i++)
        {
            List<String> roles = new ArrayList<>();
            TIntList list = insIndices.get(i);
            for (int j = 0; j < list.size(); ++j)
            {
                int index = list.get(j);
                roles.add(variables.get(index));
            }
            detailedInstance.add(roles);
        }
        return detailedInstance;
    }

    /**
     * Builds a matrix over only the given indices, where new position i is the variable at
     * items.get(i). For example, with items [5, 2], a dependency in dsm cell (5, 2) lands at (0,
     * 1). All dependency types of the source are registered, even unused ones. Returns null for
     * null or empty input.
     */
    protected final DependencyMatrix<String> getIssueMatrix(
            DependencyMatrix<String> dsm,
            TIntList items)
    {
        if (items == null || items.size() == 0)
        {
            return null;
        }
        DependencyMatrixBuilder<String> builder = new SimpleDependencyMatrixBuilder<>(
                items.size());
        List<String> variables = dsm.getVariables();
        builder.addAllDependencyTypes(dsm.getDependencyTypes());
        for (int i = 0; i < items.size(); ++i)
        {
            builder.addVariable(variables.get(items.get(i)));
        }
        for (int i = 0; i < items.size(); ++i)
        {
            int row = items.get(i);
            for (int j = 0; j < items.size(); ++j)
            {
                int col = items.get(j);
                // Cells on the source diagonal are skipped, and empty cells are not iterated.
                // Every dependency in a kept cell is copied with its type, weight and details.
                if (row != col && !dsm.get(row, col).isEmpty())
                {
                    for (Dependency<String> dep : dsm.get(row, col))
                    {
                        builder.addDependency(i, j, dep.getType(), dep.getWeight(), dep.getDetails());
                    }
                }
            } // end for col
        } // end for row
        return builder.build();
    }

    protected final TIntSet getArchissueDistinctItems(List<TIntList> instances)
    {
        // Union of all instances; for example, [1, 2, 3] and [3, 4] give 4 distinct items.
        TIntSet items = new TIntHashSet();
        for (TIntList instance : instances)
        {
            items.addAll(instance);
        }
        return items;
    }
}
