package com.zalritro.dv8.core.internal;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFilterService;
import com.zalritro.dv8.util.StringFormatUtil;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Provides Matrix slicing based on sub-system used to  generate it.
 */
@Service
@Licensed("dv8.core")
public class SubSystemService {
    private DependencyMatrixFilterService<String> filterService;
    private NamespaceClusterService clusterService;

    public void setFilterService(DependencyMatrixFilterService<String> filterService) {
        this.filterService = filterService;
    }

    public void setClusterService(NamespaceClusterService clusterService) {
        this.clusterService = clusterService;
    }

    /**
     * Keeps only the variables that are leaves below one of the given components, using the filter
     * service; an empty set passes no indices.
     */
    public DependencyMatrix<String> split(DependencyMatrix<String> matrix, Clustering cluster, Set<ClusterComponent> systems) {
        TIntCollection vars = process(matrix, cluster, systems);
        return filterService.filterByVariables(matrix, vars);
    }

    /**
     * Processes the matrix with a cluster to create a filter of indices from a namespace.
     *
     * @param matrix   The matrix to be processed
     * @param cluster   The cluster used to create the matrix
     * @param systems The cluster components whose items are kept
     * @return A list of indices into the matrix.
     */
    private TIntCollection process(DependencyMatrix<String> matrix, Clustering cluster, Set<ClusterComponent> systems) {
        // note that we find the level to display first so we just have to
        // loop through the variables once and not once per sub-system
        TIntList includedVariables = new TIntArrayList();

        // Find the indices that match
        Set<String> itemsToKeep = new HashSet<>();
        for (ClusterComponent cc : systems) {
            // Leaf names are pooled in a set, so overlapping components count once and each
            // variable needs only one lookup.
            itemsToKeep.addAll(getItemChildrenNames(cc));
        }
        List<String> variables = matrix.getVariables();
        // Indices come out in ascending matrix order; if a name repeats among the variables, every
        // position is kept.
        for (int i = 0; i < variables.size(); ++i) {
            if (itemsToKeep.contains(variables.get(i))) {
                includedVariables.add(i);
            }
        }
        return includedVariables;
    }

    public TIntCollection process(DependencyMatrix<String> matrix, Set<String> systems, String delimiter) {
        // A fresh clustering is built from the matrix on every call, so sub-system names must use
        // the same delimiter.
        Clustering cluster = clusterService.process(matrix, delimiter);
        return process(matrix, cluster, systems, delimiter);
    }

    /**
     * Processes the matrix with a cluster to create a filter of indices from a namespace.
     *
     * @param matrix   The matrix to be processed
     * @param cluster   The cluster used to create the matrix
     * @param systems   The fully qualified sub-system names to split (must be full names)
     * @param delimiter The delimiter used to separate namespaces in the original variable names.
     * @return A list of indices into the matrix.
     */
    TIntCollection process(DependencyMatrix<String> matrix, Clustering cluster, Set<String> systems, String delimiter) {
        // note that we find the level to display first so we just have to
        // loop through the variables once and not once per sub-system
        TIntList includedVariables = new TIntArrayList();

        Set<String> itemsToKeep = new HashSet<>();
        for (String subsystem : systems) {
            // A name that matches no component adds nothing, so an unknown sub-system is dropped
            // rather than raising an error.
            itemsToKeep.addAll(findSubSystem(cluster, subsystem, delimiter));
        }


        // Find the indices that match
        List<String> variables = matrix.getVariables();
        for (int i = 0; i < variables.size(); ++i) {
            if (itemsToKeep.contains(variables.get(i))) {
                includedVariables.add(i);
            }
        }

        return includedVariables;
    }

    private List<String> findSubSystem(Clustering cluster, String system, String delimiter) {
        // Each part of the split name selects one level: the first part among top-level
        // components, later parts among the children.
        String[] systemDirectory = StringFormatUtil.splitPathsWithMiddleDelimiters(system, delimiter);
        ClusterComponent parent = null;
        for (ClusterComponent c : cluster) {
            // The first component with a matching name wins; later ones with the same name at that
            // level are never searched.
            if (c.getName().equals(systemDirectory[0])) {
                parent = c;
                break;
            }
        }
        // Descend one level per path part; an unknown part yields no component
        for (int i = 1; i < systemDirectory.length && parent != null; ++i) {
            ClusterComponent child = null;
            for (ClusterComponent c : parent) {
                if (c.getName().equals(systemDirectory[i])) {
                    child = c;
                    break;
                }
            }
            parent = child;
        }
        // A null parent gives an empty list here.
        return getItemChildrenNames(parent);
    }

    /**
     * Finds all children of the current item
     *
     * @param item item to find children of
     * @return a list of the names of all leaf items below the item
     */
    List<String> getItemChildrenNames(ClusterComponent item) {
        List<String> res = new ArrayList<>();
        // A leaf contributes its own name; a group contributes all leaves below it, depth first in
        // iteration order. Null or any other component type gives an empty list.
        if (item != null) {
            if (item instanceof ClusterItem) {
                res.add(item.getName());
                return res;
            } else if (item instanceof ClusterGroup) {
                for (ClusterComponent cc : (ClusterGroup) item) {
                    res.addAll(getItemChildrenNames(cc));
                }
                return res;
            }
        }
        return res;
    }
}
