/*
 * Finds inheritance hierarchies whose parent is entangled with its children. Cells whose
 * dependency types match the inheritance set are turned into a map from each parent index to its
 * direct child indices. A parent is flagged when it depends on one of its children, or when some
 * other file depends on both the parent and one of its children. Such an instance holds the
 * parent, the children involved and, when any exist, the client files. With a null filtered set
 * any dependency counts for these checks; otherwise the cell must contain one of its types.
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
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class UnhealthyInheritanceDetector extends AbstractDetector {

    private final ArchIssueType issueType = ArchIssueType.UNHEALTHY_INHERITANCE;

    @Override
    public ArchIssue process(ParameterConfig config) {
        return getUnhealthyInheritanceIssue(config.getDependencyMatrix(), config.getInheritanceDepends(),
                config.getInheritanceFilteredDepends());
    }

    private ArchIssue getUnhealthyInheritanceIssue(DependencyMatrix<String> matrix,
                                                   Set<String> inheritanceDepends, Set<String> filteredDepends) {
        TObjectIntMap<String> varMap = getVariableIndexMap(matrix);
        // Keyed by the target of the inheritance dependency, so each key is a parent and its set
        // holds every source that inherits from it directly.
        TIntObjectMap<TIntSet> inheritHierarchy = new TIntObjectHashMap<>();
        for (List<Dependency<String>> deps : matrix.getAllDependencies()) {
            String src = deps.get(0).getSource();
            String tgt = deps.get(0).getTarget();
            int row = varMap.get(src);
            int col = varMap.get(tgt);
            if (RelationUtil.hasCustomizedDepend(inheritanceDepends, deps)) {
                if (!inheritHierarchy.containsKey(col))
                    inheritHierarchy.put(col, new TIntHashSet());
                inheritHierarchy.get(col).add(row);
            }
        }
        List<List<TIntList>> detailedIndices = new ArrayList<>();
        getUHIInstances(inheritHierarchy, matrix, detailedIndices, filteredDepends);
        return constructArchIssue(matrix, detailedIndices, issueType);
    }

    private void getUHIInstances(TIntObjectMap<TIntSet> inheritHierarchy, DependencyMatrix<String> matrix,
                                 List<List<TIntList>> detailedInstances, Set<String> filteredDepends) {
        // Maps each parent to the children it depends on itself. It is filled completely before
        // the second loop, which merges it in.
        TIntObjectMap<TIntList> case1 = new TIntObjectHashMap<>();
        /*case1: a superclass depends on its subclass*/
        for (int col : inheritHierarchy.keys()) {
            TIntList subs = new TIntArrayList();
            for (int row : inheritHierarchy.get(col).toArray()) {
                if (!matrix.get(col, row).isEmpty()
                        && (Objects.isNull(filteredDepends) ||
                        RelationUtil.hasCustomizedDepend(filteredDepends, matrix.get(col, row)))) {
                    subs.add(row);
                }
            }
            if (subs.size() > 0)
                case1.put(col, subs);
        }

        /*case2: a client depends on both the superclass and its subclasses*/
        for (int col : inheritHierarchy.keys()) {
            TIntSet subclasses = new TIntHashSet();
            TIntList clients = new TIntArrayList();
            TIntSet directSubclasses = new TIntHashSet();
            directSubclasses.addAll(inheritHierarchy.get(col));
            // Client indices run from zero to the variable count, matching the variable index map.
            // Direct children are skipped as clients, and only direct children, not deeper
            // descendants, are tested.
            for (int client = 0; client < matrix.getVariables().size(); client++) {
                if (!directSubclasses.contains(client) && !matrix.get(client, col).isEmpty()
                        && (Objects.isNull(filteredDepends) ||
                        RelationUtil.hasCustomizedDepend(filteredDepends, matrix.get(client, col)))) {
                    TIntSet dependees = calculateDependent(client, directSubclasses, matrix, filteredDepends);
                    if (dependees.size() > 0) {
                        clients.add(client);
                        subclasses.addAll(dependees);
                    }
                }
            }
            // Merging the first check's children means an instance can have subclasses but no
            // client list, so instances hold either two or three lists. For parent 0 with children
            // {1,2}, if 0 depends on 1 and file 3 depends on 0 and 2, the instance is [0], {1,2},
            // [3].
            if (case1.containsKey(col))
                subclasses.addAll(case1.get(col));
            if (subclasses.size() > 0) {
                List<TIntList> detailedInstance = new ArrayList<>();
                TIntList superClass = new TIntArrayList();
                superClass.add(col);
                detailedInstance.add(superClass);
                detailedInstance.add(new TIntArrayList(subclasses));
                if (clients.size() > 0) {
                    detailedInstance.add(new TIntArrayList(clients));
                }
                detailedInstances.add(detailedInstance);
            }
        }
    }

    /**
     * Returns the children from the given set that the client depends on, under the same filter
     * rule as the caller; an empty result means the client is not counted.
     */
    private TIntSet calculateDependent(int client, TIntSet subclasses, DependencyMatrix<String> matrix,
                                       Set<String> filteredDepends) {
        TIntSet set = new TIntHashSet();
        for (int node : subclasses.toArray()) {
            if (!matrix.get(client, node).isEmpty()
                    && (Objects.isNull(filteredDepends) ||
                    RelationUtil.hasCustomizedDepend(filteredDepends, matrix.get(client, node)))) {
                set.add(node);
            }
        }
        return set;
    }
}
