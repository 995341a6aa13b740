/*
 * Loads and saves clusterings through paths or streams, names "clst" as the default extension, and
 * reports a major and a minor version.
 */
package com.zalritro.dv8.cluster;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

public interface ClusteringFileService {

    String DEFAULT_EXTENSION = "clst";

    Clustering load(Path path);

    Clustering load(InputStream input);

    void save(Clustering cluster, Path path);

    void save(Clustering cluster, OutputStream output);

    Path saveWithExtension(Clustering cluster, Path path);

    int getMajorVersion();

    int getMinorVersion();
}
