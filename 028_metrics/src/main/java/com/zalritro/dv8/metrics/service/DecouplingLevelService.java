/*
 * Computes a decoupling level from a layered clustering and a dependency matrix. Each top-level
 * group is a layer, and its child groups and direct items become modules. Each module is linked to
 * the later-layer modules that share a matrix cell with it, and these links are closed
 * transitively. A module adds its share of the total size, reduced by how much of the layers below
 * it reaches; last-layer modules add a size share, damped when large. When the last layer is named
 * "Isolated", a second level is computed after that layer is removed from the clustering passed
 * in.
 */
package com.zalritro.dv8.metrics.service;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterUtils;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;

import gnu.trove.map.TObjectIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DecouplingLevelService extends HierarchyBasedMetricService {

    /**
     * Keys take the form "2,0" for module 0 of layer 2; calculate splits on this separator to read
     * the layer index back.
     */
    private static final String KEY_SEPARATOR = ",";
    /**
     * Serves both as the size above which a last-layer module is damped and as the base of the
     * logarithm used to damp it.
     */
    private static final int MODULESIZE_THRESHOLD = 5;

    /**
     * Returns {level, level without isolated items, isolated item count}. Without an isolated
     * layer, the first two values are equal and the count is 0.
     */
    @Override
    public double[] compute(BidiDependencyMatrix<String> matrix, Clustering root) {

        if (root.size() < 1)
            return new double[] { 0.0, 0.0, 0.0 };

        // If the last top-level element is a single item rather than a group, all three values are
        // zero.
        if (root.get(root.size() - 1) instanceof ClusterItem)
            return new double[] { 0.0, 0.0, 0.0 };

        // This must run before calcDLExcludeIsolatedItems, which removes the last layer from root;
        // the full level needs that layer still present.
        double dl = calcDL(matrix, root, matrix.getSize());

        ClusterGroup lastLayer = (ClusterGroup) root.get(root.size() - 1);
        if (lastLayer.getName().equals("Isolated")) {
            int numIsolatedItems = ClusterUtils.allItemNames(lastLayer).size();
            double dlExcludeIsolatedItems = calcDLExcludeIsolatedItems(matrix, root, numIsolatedItems);
            return new double[] { dl, dlExcludeIsolatedItems, numIsolatedItems };
        }
        return new double[] { dl, dl, 0 };
    }

    /**
     * Recomputes with the total size reduced by the isolated count, so isolated items count
     * neither as modules nor in the denominator.
     */
    public double calcDLExcludeIsolatedItems(BidiDependencyMatrix<String> matrix, Clustering root,
            int numIsolatedItems) {
        // This mutates the caller's clustering. With one layer nothing is removed, and the size is
        // not reduced.
        if (root.size() > 1)
            root.remove(root.size() - 1);
        else
            numIsolatedItems = 0;

        return calcDL(matrix, root, matrix.getSize() - numIsolatedItems);
    }

    public double calcDL(BidiDependencyMatrix<String> matrix, Clustering root, int size) {

        List<List<List<String>>> layers = splitModules(root);

        TObjectIntMap<String> varIndices = getVariableIndexMap(matrix);
        List<String> mKeys = new ArrayList<>();
        Map<String, ModuleInfo> infoMap = getModuleRelations(mKeys, layers, varIndices, matrix);


        return calculate(size, infoMap, mKeys, layers);
    }

    /**
     * A child group yields all item names beneath it as one module, and a direct child item yields
     * a one-element module.
     */
    private List<List<List<String>>> splitModules(Clustering root) {
        List<List<List<String>>> result = new ArrayList<>();

        for (int i = 0; i < root.size(); i++) {
            List<List<String>> layer = new ArrayList<>();

            ClusterGroup group = (ClusterGroup) root.get(i);

            for (int j = 0; j < group.size(); j++) {
                if (group.get(j) instanceof ClusterItem) {
                    List<String> items = new ArrayList<>();
                    items.add(group.get(j).getName());
                    layer.add(items);
                } else {
                    ClusterGroup module = (ClusterGroup) group.get(j);
                    List<String> items = ClusterUtils.allItemNames(module);
                    layer.add(items);
                }
            }
            result.add(layer);
        }
        return result;
    }

    private Map<String, ModuleInfo> getModuleRelations(List<String> mKeys, List<List<List<String>>> layers,
            TObjectIntMap<String> varMap, DependencyMatrix<String> matrix) {
        Map<String, ModuleInfo> infos = new HashMap<>();
        for (int lIndex = 0; lIndex < layers.size(); lIndex++) {
            List<List<String>> layer = layers.get(lIndex);
            for (int mIndex = 0; mIndex < layer.size(); mIndex++) {
                List<String> moduleItems = layer.get(mIndex);
                String mKey = lIndex + KEY_SEPARATOR + mIndex;
                mKeys.add(mKey);

                ModuleInfo mi = getInfo(lIndex, moduleItems, layers, varMap, matrix);
                infos.put(mKey, mi);
            }
        }

        // Walks keys from last to first. Direct links only point to later layers, whose keys come
        // later in mKeys, so each linked module's closure is already complete when it is merged
        // in.
        for (int i = mKeys.size() - 1; i >= 0; i--) {
            String mKey = mKeys.get(i);
            ModuleInfo mi = infos.get(mKey);

            Set<String> modules = mi.directDepModules;
            Set<String> allDepModules = new HashSet<>();

            if (modules.size() > 0) {
                allDepModules.addAll(modules);
                for (String key : modules) {
                    allDepModules.addAll(infos.get(key).allDepModules);
                }
                mi.allDepModules.addAll(allDepModules);
            }
        }
        return infos;
    }


    /**
     * lowerLayersSize sums the items of every module in all later layers, linked or not, while
     * directDepModules holds only the keys of linked ones.
     */
    protected ModuleInfo getInfo(int lIndex, List<String> currentItems, List<List<List<String>>> layers,
            TObjectIntMap<String> varMap, DependencyMatrix<String> matrix) {
        ModuleInfo mi = new ModuleInfo();
        mi.size = currentItems.size();

        for (int i = lIndex + 1; i < layers.size(); i++) {
            List<List<String>> layer = layers.get(i);

            for (int j = 0; j < layer.size(); j++) {
                List<String> lowerModuleItems = layer.get(j);
                mi.lowerLayersSize += lowerModuleItems.size();

                boolean existDependency = checkDependency(currentItems, lowerModuleItems,
                        varMap, matrix);

                if (existDependency) {
                    String lowerMKey = i + KEY_SEPARATOR + j;
                    mi.directDepModules.add(lowerMKey);
                }
            }
        }
        return mi;
    }

    /**
     * Returns true once any cell whose row is an item of the lower module and whose column is an
     * item of the current module holds a dependency.
     */
    private boolean checkDependency(List<String> currentItems, List<String> lowerModuleItems,
            TObjectIntMap<String> varMap, DependencyMatrix<String> matrix) {
        boolean result = false;
        for (String dest : currentItems) {
            int col = varMap.get(dest);
            for (String src : lowerModuleItems) {
                int row = varMap.get(src);

                Collection<? extends Dependency<String>> cell = matrix.get(row, col);
                if (!cell.isEmpty()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private double calculate(int size, Map<String, ModuleInfo> infos, List<String> mKeys,
            List<List<List<String>>> layers) {
        double dl = 0.0;

        for (int i = 0; i < mKeys.size(); i++) {
            String mKey = mKeys.get(i);
            int lindex = Integer.parseInt(mKey.split(KEY_SEPARATOR)[0]);

            double allSum = 0.0;

            for (String am: infos.get(mKey).allDepModules) {
                allSum += infos.get(am).size;
            }

            // Example: a 4-item module in a total of 20, with 10 items in lower layers of which
            // linked modules hold 5, adds 4/20 * (1 - 5/10) = 0.1. A module reaching every lower
            // item adds 0.
            if (lindex != layers.size() - 1) {
                dl += (double) infos.get(mKey).size / size *
                        (1.0 - allSum / infos.get(mKey).lowerLayersSize);

            } else {
                dl += sizeFactor(mKey, infos, size);
            }
        }
        return dl;
    }

    // Modules in the last layer larger than the threshold are scaled down by log_threshold(size).
    private double sizeFactor(String mKey, Map<String, ModuleInfo> infos, int totalSize) {

        // Example: a 25-item module out of 100 gives 0.25, divided by log base 5 of 25, which is
        // 2, giving 0.125. A 5-item module stays at 5/100.
        double result = (double) infos.get(mKey).size / totalSize;

        if (infos.get(mKey).size > MODULESIZE_THRESHOLD) {
            result *= (1 / (Math.log(infos.get(mKey).size) / Math.log(MODULESIZE_THRESHOLD)));
        }

        return result;
    }

    /**
     * allDepModules starts empty; getModuleRelations fills it with the transitive closure of
     * directDepModules.
     */
    private static class ModuleInfo {
        private int size;

        private int lowerLayersSize = 0;

        private Set<String> directDepModules = new HashSet<>();
        private Set<String> allDepModules = new HashSet<>();
    }
}
