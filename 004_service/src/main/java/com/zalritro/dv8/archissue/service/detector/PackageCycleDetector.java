/*
 * Reports pairs of packages that structurally depend on each other in both directions. Packages
 * are read from the namespace clustering. The files directly under the root form one package, and
 * each nested group that directly holds files forms another, made of those direct files. Every
 * unordered pair of packages is checked cell by cell, and a pair with dependencies both ways
 * becomes an instance of two lists: the files taking part on each side.
 */
package com.zalritro.dv8.archissue.service.detector;

import com.zalritro.dv8.archissue.service.ParameterConfig;
import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.archissue.service.model.ArchIssueType;
import com.zalritro.dv8.archissue.service.util.RelationUtil;
import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.DependencyMatrix;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class PackageCycleDetector extends AbstractDetector {

    private final ArchIssueType issueType = ArchIssueType.PACKAGE_CYCLE;

    @Override
    public ArchIssue process(ParameterConfig config) {
        return getPackageCycleIssue(config.getDependencyMatrix(), config.getNamespace());
    }


    /**
     * Compares each package with every later one, so each unordered pair is checked once; with
     * fewer than two packages the outer loop does not run and no instances are produced.
     */
    private ArchIssue getPackageCycleIssue(DependencyMatrix<String> matrix, Clustering namespace) {
        List<TIntList> packages = getAllPackges(matrix, namespace);
        List<List<TIntList>> detailedIndices = new ArrayList<>();
        for (int i = 0; i < packages.size() - 1; i++) {
            for (int j = i + 1; j < packages.size(); j++) {
                List<TIntList> detailedInstance = detectCycle(packages.get(i), packages.get(j), matrix);
                if (Objects.isNull(detailedInstance))
                    continue;
                detailedIndices.add(detailedInstance);
            }
        }
        return constructArchIssue(matrix, detailedIndices, issueType);
    }

    /**
     * Groups come from a HashSet, so duplicates collapse and the packages after the root one
     * appear in hash order. Only direct ClusterItem children count, since files in subgroups
     * belong to their own group's package.
     */
    private List<TIntList> getAllPackges(DependencyMatrix<String> matrix, Clustering root) {
        TObjectIntMap<String> varMap = getVariableIndexMap(matrix);
        Set<ClusterGroup> groups = new HashSet<>();
        List<TIntList> packages = new ArrayList<>();
        getPackages(root, packages, varMap, groups);
        for (ClusterGroup group : groups) {
            TIntList indices = new TIntArrayList();
            for (ClusterComponent cc : group.getChildren()) {
                if (cc instanceof ClusterItem)
                    indices.add(varMap.get(cc.getName()));
            }
            packages.add(indices);
        }
        return packages;
    }

    /**
     * Scans every file pair across the two packages in both directions, so cost grows with the
     * product of their sizes. A file is recorded under its own package whichever direction it
     * takes part in. Returns null unless both directions have at least one structural dependency.
     */
    private List<TIntList> detectCycle(TIntList pk1, TIntList pk2, DependencyMatrix<String> matrix) {
        boolean exist1 = false, exist2 = false;
        TIntSet filesInPk1 = new TIntHashSet();
        TIntSet filesInPk2 = new TIntHashSet();
        for (int row : pk1.toArray()) {
            for (int col : pk2.toArray()) {
                if (RelationUtil.hasStructDep(matrix.get(row, col))) {
                    exist1 = true;
                    filesInPk1.add(row);
                    filesInPk2.add(col);
                }
                if (RelationUtil.hasStructDep(matrix.get(col, row))) {
                    exist2 = true;
                    filesInPk2.add(col);
                    filesInPk1.add(row);
                }
            }
        }
        if (exist1 && exist2) {
            List<TIntList> detailedInstance = new ArrayList<>();
            detailedInstance.add(new TIntArrayList(filesInPk1));
            detailedInstance.add(new TIntArrayList(filesInPk2));
            return detailedInstance;
        }
        return null;
    }

    /**
     * Any child of the root that is not a ClusterItem is cast to ClusterGroup. The root's own
     * files form a package only when there is at least one.
     */
    private void getPackages(Clustering root, List<TIntList> packages, TObjectIntMap<String> varMap,
                             Set<ClusterGroup> groups) {
        TIntList indices = new TIntArrayList();
        for (ClusterComponent cc : root.getChildren()) {
            if (cc instanceof ClusterItem) {
                indices.add(varMap.get(cc.getName()));
            } else {
                extractPackages((ClusterGroup) cc, groups);
            }
        }
        if (indices.size() > 0)
            packages.add(indices);
    }

    /**
     * Walks the group tree depth first and records the parent of each file it meets, so a group
     * holding only subgroups is never added itself.
     */
    private void extractPackages(ClusterGroup group, Set<ClusterGroup> groups) {
        for (ClusterComponent cc : group.getChildren()) {
            if (cc instanceof ClusterItem)
                groups.add(cc.getParent());
            else if (cc instanceof ClusterGroup) {
                extractPackages((ClusterGroup) cc, groups);
            }
        }
    }
}
