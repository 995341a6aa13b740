/*
 * Immutable holder for one kind of architecture issue and the instances found for it. Instance
 * names key three maps: member names, grouped member lists and a dependency matrix. The printers
 * look up rows by instance name. The two counts are passed in separately and are never derived
 * from the maps.
 */
package com.zalritro.dv8.archissue.service.model;

import com.zalritro.dv8.matrix.DependencyMatrix;

import java.util.List;
import java.util.Map;

public class ArchIssue {
    private final ArchIssueType type;
    private final Map<String, List<String>> instances;
    private final Map<String, List<List<String>>> detailedInstances;
    private final Map<String, DependencyMatrix<String>> matrices;
    private final int numInstances;
    private final int size;

    /**
     * The maps are stored as given, without copying, so later changes by the caller show through
     * the getters. numInstances and size are kept exactly as supplied, even if they disagree with
     * the map contents.
     */
    public ArchIssue(ArchIssueType type, Map<String, List<String>> instances,
                     Map<String, List<List<String>>> detailedInstances,
                     Map<String, DependencyMatrix<String>> matrices,
                     int numInstances, int size) {
        this.type = type;
        this.instances = instances;
        this.detailedInstances = detailedInstances;
        this.matrices = matrices;
        this.numInstances = numInstances;
        this.size = size;
    }

    public ArchIssueType getType() {
        return this.type;
    }

    public Map<String, List<String>> getInstances() {
        return instances;
    }

    public Map<String, List<List<String>>> getDetailedInstances() {
        return detailedInstances;
    }

    public Map<String, DependencyMatrix<String>> getMatrices() {
        return matrices;
    }

    public int getNumOfInstances() {
        return numInstances;
    }

    public int getSize() {
        return size;
    }
}
