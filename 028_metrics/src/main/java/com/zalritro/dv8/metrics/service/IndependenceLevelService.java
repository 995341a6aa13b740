/*
 * Computes an independence level: the item count of the last layer, or of the layer before an
 * "Isolated" last layer, divided by the matrix size minus any isolated items. Returns {level,
 * isolated count}.
 */
package com.zalritro.dv8.metrics.service;

import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterUtils;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.BidiDependencyMatrix;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.metrics")
public class IndependenceLevelService extends HierarchyBasedMetricService {

    @Override
    public double[] compute(BidiDependencyMatrix<String> matrix, Clustering root) {
        // At least two layers are required, which also keeps numLayers - 2 in range below.
        if (root.size() <= 1)
            return new double[] { 0.0, 0.0 };
        if (root.get(root.size() - 1) instanceof ClusterItem)
            return new double[] { 0.0, 0.0 };

        int lastLayerSize = 0;
        int numIsolatedItems = 0;
        int numLayers = root.size();
        ClusterGroup lastLayer = (ClusterGroup) root.get(numLayers - 1);

        if (!lastLayer.getName().equals("Isolated")) {
            lastLayerSize = ClusterUtils.allItemNames(lastLayer).size();
        } else {
            numIsolatedItems = ClusterUtils.allItemNames(lastLayer).size();
            lastLayerSize = ClusterUtils.allItemNames((ClusterGroup) root.get(numLayers - 2)).size();
        }
        // Example: 100 items, a 10-item Isolated layer and 27 items in the layer before it give 27
        // / 90 = 0.3.
        double il = (double) lastLayerSize / (matrix.getSize() - numIsolatedItems);
        return new double[] { il, numIsolatedItems };
    }

}
