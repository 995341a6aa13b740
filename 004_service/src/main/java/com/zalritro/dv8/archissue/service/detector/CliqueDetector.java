/*
 * Finds groups of variables that depend on one another in cycles. Cells whose dependencies pass
 * RelationUtil.hasCustomizedDepend with the clique type set become edges of a graph over matrix
 * positions. Tarjan's algorithm splits that graph into strongly connected components. Each
 * component with two or more members becomes a one-role instance for constructArchIssue. The DFS
 * bookkeeping lives in a DFSModel created afresh per run, so no search state carries over between
 * process calls.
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
import gnu.trove.stack.TIntStack;
import gnu.trove.stack.array.TIntArrayStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CliqueDetector extends AbstractDetector
{
    private final ArchIssueType issueType = ArchIssueType.CLIQUE;

    @Override
    public ArchIssue process(ParameterConfig config)
    {
        return this.getCliqueInstances(config.getDependencyMatrix(),
                config.getCliqueFilteredDepends());
    }

    private ArchIssue getCliqueInstances(DependencyMatrix<String> matrix,
                                         Set<String> filteredDepends)
    {
        TObjectIntMap<String> varMap = super.getVariableIndexMap(matrix);
        TIntObjectMap<TIntSet> adjList = this.getAdjacencyList(matrix,
                varMap, filteredDepends);
        List<TIntList> sccomponents = this.getSCComponents(adjList);

        List<List<TIntList>> detailedIndices = new ArrayList<List<TIntList>>();
        for (TIntList list : sccomponents)
        {
            List<TIntList> detailedInstance = new ArrayList<TIntList>();
            detailedInstance.add(list);
            detailedIndices.add(detailedInstance);
        }
        return this.constructArchIssue(matrix, detailedIndices, this.issueType);
    }

    private TIntObjectMap<TIntSet> getAdjacencyList(DependencyMatrix<String> matrix,
            TObjectIntMap<String> varMap,
            Set<String> filteredDepends)
    {
        TIntObjectMap<TIntSet> adjList = new TIntObjectHashMap<TIntSet>();

        // initialize the adjacency list, put empty set into map.
        for (int i = 0; i < varMap.size(); ++i)
        {
            // Every position from 0 to varMap.size() - 1 gets an empty set up front, so
            // adjList.get never returns null during the search and the arrays can be sized from
            // adjList.size().
            adjList.put(i, new TIntHashSet());
        }

        for (List<Dependency<String>> dependencies : matrix.getAllDependencies())
        {
            if (RelationUtil.hasCustomizedDepend(filteredDepends, dependencies))
            {
                // Only the first dependency of the cell supplies the endpoints, which assumes each
                // list is non-empty and all its entries share one source and target.
                String src = dependencies.get(0).getSource();
                String tgt = dependencies.get(0).getTarget();
                int row = varMap.get(src);
                int col = varMap.get(tgt);

                // Edges run from target to source, the reverse of the dependency. A strongly
                // connected component has the same members in the reversed graph, so the grouping
                // is unaffected.
                adjList.get(col).add(row);
            }
        }

        return adjList;
    }

    private List<TIntList> getSCComponents(TIntObjectMap<TIntSet> adjList)
    {
        // Tarjan algorithm to look for strongly connected components.
        DFSModel dfs = new DFSModel();
        // The arrays are indexed by vertex number, which relies on the vertices being exactly 0 to
        // size - 1, as set up in getAdjacencyList.
        dfs.visted = new boolean[adjList.size()];
        dfs.instack = new boolean[adjList.size()];
        dfs.low = new int[adjList.size()];
        dfs.dfn = new int[adjList.size()];
        dfs.index = 0;

        TIntStack stack = new TIntArrayStack();
        List<TIntList> sccomponents = new ArrayList<TIntList>();

        for (int i = 0; i < adjList.size(); ++i)
        {
            if (!dfs.visted[i])
            {
                this.strongconnect(i, adjList, dfs, stack, sccomponents);
            }
        }

        return sccomponents;
    }

    private void strongconnect(int v, TIntObjectMap<TIntSet> adjList, DFSModel dfs, TIntStack stack,
            List<TIntList> sccomponents)
    {
        // dfn records discovery order starting at 1. low starts equal to dfn and drops to the
        // smallest dfn reachable through vertices still on the stack.
        ++dfs.index;
        dfs.dfn[v] = dfs.index;
        dfs.low[v] = dfs.index;
        dfs.visted[v] = true;
        dfs.instack[v] = true;
        stack.push(v);

        for (int w : adjList.get(v).toArray())
        {
            if (!dfs.visted[w])
            {
                this.strongconnect(w, adjList, dfs, stack, sccomponents);
                // A finished child passes its low value up. A visited vertex still on the stack
                // lies in the current component, so only its dfn is taken. Visited vertices off
                // the stack belong to completed components and are ignored.
                dfs.low[v] = Math.min(dfs.low[v], dfs.low[w]);
            }
            else if (dfs.instack[w])
            {
                dfs.low[v] = Math.min(dfs.low[v], dfs.dfn[w]);
            }
        }

        // When low equals dfn, v is the root of a component, so v and everything above it on the
        // stack are popped together. For example, edges A to B, B to C, C to A and C to D yield
        // {D} first, which is dropped, and then {A, B, C}.
        if (dfs.low[v] == dfs.dfn[v] && stack.size() > 0)
        {
            int w = -1;
            TIntList temp = new TIntArrayList();
            do
            {
                w = stack.pop();
                dfs.instack[w] = false;
                temp.add(w);
            } while (w != v);

            if (temp.size() > 1) // so would ignore the self-loop.
            {// component is an SCC.
                sccomponents.add(temp);
            }
        }
    }

    // Model the auxilary fields used for DFS.
    private class DFSModel
    {
        boolean[] visted;

        boolean[] instack;

        int[] low;

        int[] dfn;

        int index;
    }
}
