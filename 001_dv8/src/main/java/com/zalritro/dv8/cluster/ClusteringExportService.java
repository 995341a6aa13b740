/*
 * Writes a clustering to a path or a writer, optionally with a project name; saveWithExtension
 * returns a Path.
 */
package com.zalritro.dv8.cluster;

import java.io.Writer;
import java.nio.file.Path;

public interface ClusteringExportService {

    void save(Clustering cluster, Path path);

    void save(String projectName, Clustering cluster, Path path);

    void save(Clustering cluster, Writer writer);

    void save(String projectName, Clustering cluster, Writer writer);

    Path saveWithExtension(String projectName, Clustering cluster, Path path);
}
