/*
 * Loads a clustering from a path and reports an extension name.
 */
package com.zalritro.dv8.cluster;

import java.nio.file.Path;

public interface ClusteringImportService {

    Clustering loadClustering(Path path);

    String getExtensionName();
}
