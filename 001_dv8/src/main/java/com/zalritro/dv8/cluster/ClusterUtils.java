/*
 * Helpers for cluster trees: checking a Swing tree selection, collecting item names, rebuilding a
 * clustering from selected tree paths, and pruning a clustering to the names in a dependency
 * matrix. Name collection runs one shared traversal with a fresh visitor per call that records
 * each item's name in visit order. Rebuilding walks every path from its second component down and
 * keys the groups it creates by name, so paths sharing a prefix attach to the same group.
 * Filtering recurses through buildSubGroup, which returns null for groups left empty so parents
 * can drop them.
 */
package com.zalritro.dv8.cluster;

import com.zalritro.dv8.cluster.traversal.AbstractClusterTraversalVisitor;
import com.zalritro.dv8.cluster.traversal.ClusterTraversal;
import com.zalritro.dv8.cluster.traversal.TraversalVisitResult;
import com.zalritro.dv8.matrix.DependencyMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class ClusterUtils {

    private static final ClusterTraversal TRAVERSAL = new ClusterTraversal();
    public static final int INDEX_START = 0;

    private ClusterUtils() {
    }

    /**
     * False when nothing is selected or when the only selected row is row 0, the root; for example
     * rows {0} gives false and rows {0, 3} gives true.
     */
    public static boolean validSelection(TreeSelectionModel selectionModel) {

        return !(selectionModel.getSelectionCount() <= 0 || (selectionModel.getSelectionCount() == 1
                && selectionModel.getMinSelectionRow() == ClusterUtils.INDEX_START));
    }

    public static List<String> allItemNames(Clustering cls) {

        // A new extractor per call keeps names from one call out of the next.
        ClusterItemNameExtractor extractor = new ClusterItemNameExtractor();
        TRAVERSAL.traverse(cls, extractor);
        return extractor.getNames();
    }

    public static List<String> allItemNames(ClusterGroup root) {

        ClusterItemNameExtractor extractor = new ClusterItemNameExtractor();
        TRAVERSAL.traverse(root, extractor);
        return extractor.getNames();
    }

    public static Clustering rebuildClusteringFromPaths(TreePath[] paths) {

        // Groups are keyed by name alone across all paths, so a later component whose name was
        // already registered is reused as the parent instead of creating a new group.
        Map<String, ClusterGroup> componentMap = new HashMap<>();
        Clustering clustering = new Clustering();
        for (TreePath path : paths) {
            ClusterGroup parent = null;
            int count = path.getPathCount();
            int lastIndex = count - 1;
            // need to start from one to skip the root name
            for (int componentIndex = 1; componentIndex < count; componentIndex++) {
                ClusterComponent component = (ClusterComponent) path.getPathComponent(componentIndex);
                if (componentMap.containsKey(component.getName()))
                    parent = componentMap.get(component.getName());
                else {
                    // The last component of a path that is a group is kept as the original object
                    // with its children, while earlier groups become empty copies; for root/A/B
                    // ending at group B, A is a new empty group and B brings all of its contents.
                    boolean isLastIndex = (componentIndex == lastIndex);
                    if (Objects.nonNull(parent)) {
                        // Looks for an equal component already under this parent; if it is a group
                        // it becomes the next parent, and if it is an item nothing is added again.
                        int index = parent.indexOf(component);
                        if (index >= 0) {
                            ClusterComponent target = parent.get(index);
                            if (target instanceof ClusterGroup) {
                                componentMap.put(target.getName(), (ClusterGroup) target);
                                parent = (ClusterGroup) target;
                            }
                        } else if (component instanceof ClusterGroup) {
                            ClusterComponent target;
                            if (isLastIndex)
                                target = component;
                            else
                                target = new ClusterGroup(component.getName());
                            componentMap.put(target.getName(), (ClusterGroup) target);
                            parent.add(target);
                            parent = (ClusterGroup) target;
                        } else {
                            // Items are always recreated from their name only.
                            ClusterComponent target = new ClusterItem(component.getName());
                            parent.add(target);
                        }
                    } else {
                        ClusterComponent target;
                        if (component instanceof ClusterGroup) {
                            if (isLastIndex)
                                target = component;
                            else
                                target = new ClusterGroup(component.getName());
                            componentMap.put(target.getName(), (ClusterGroup) target);
                            parent = (ClusterGroup) target;
                        } else {
                            target = new ClusterItem(component.getName());
                        }
                        // Components with no parent go straight into the top level of the result.
                        clustering.add(target);
                    }
                }
            }
        }
        return clustering;
    }

    /**
     * Keeps only items whose names appear in the matrix variables, rebuilding groups around them
     * and keeping the input's name; for variables [a, c] and children G[a, b], H[b], the result is
     * G[a], and H is dropped.
     */
    public static Clustering filterClusteringFromMatrix(Clustering cluster, DependencyMatrix<String> matrix) {

        List<String> variables = matrix.getVariables();
        Clustering clustering = new Clustering(cluster.getName());
        cluster.getChildren().forEach(component -> {
            if (component instanceof ClusterGroup) {
                ClusterGroup group = buildSubGroup((ClusterGroup) component, variables);
                if (Objects.nonNull(group))
                    clustering.add(group);
            } else if (variables.contains(component.getName()))
                clustering.add(new ClusterItem(component.getName()));
        });
        return clustering;
    }

    private static final class ClusterItemNameExtractor extends AbstractClusterTraversalVisitor {

        private final List<String> names = new ArrayList<>();

        /**
         * Returns the live list, not a copy.
         */
        public List<String> getNames() {

            return names;
        }

        @Override
        public TraversalVisitResult visit(ClusterItem item) {

            names.add(item.getName());
            return TraversalVisitResult.CONTINUE;
        }
    }

    /**
     * Builds a fresh copy of the group holding only matching items and non-empty subgroups, so
     * recursion depth equals the nesting depth.
     */
    private static ClusterGroup buildSubGroup(ClusterGroup group, List<String> variables) {

        ClusterGroup newGroup = new ClusterGroup(group.getName());
        group.getChildren().forEach(component -> {
            if (component instanceof ClusterGroup) {
                ClusterGroup subGroup = buildSubGroup((ClusterGroup) component, variables);
                if (Objects.nonNull(subGroup)) {
                    newGroup.add(subGroup);
                }
            } else if (variables.contains(component.getName())) {
                newGroup.add(new ClusterItem(component.getName()));
            }
        });
        // Returning null instead of an empty group is what lets callers skip groups with no
        // matching items.
        if (newGroup.isEmpty())
            return null;
        return newGroup;
    }
}
