/*
 * Builds a namespace clustering from a dependency matrix. After the shared argument check, it
 * takes input and output paths from the command line, loads the matrix from the input, passes it
 * with the separator "/" to the namespace clustering service, and saves the resulting clustering
 * to the output path. All three services arrive through setters and must be set before execute
 * runs.
 */
package com.zalritro.dv8.console.core;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.core.internal.NamespaceClusterService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

public class NamespaceClusterCommand extends AbstractSimpleConsoleCommand {

    private NamespaceClusterService namespaceClusterService;
    private DependencyMatrixFileService matrixFileService;
    private ClusteringFileService clusterFileService;

    @Override
    public String getName() {
        return "core:namespace-cluster";
    }

    @Override
    public String getSimpleName() {
        return "namespace-cluster";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // Returns before any file is read when invalidArgList rejects the arguments.
        if (invalidArgList(console, args)) {
            return;
        }
        // Left is the matrix file to read; right is where the clustering is written.
        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();

        DependencyMatrix<String> matrix = matrixFileService.load(inputPath);
        // The separator is fixed at "/"; no command-line option changes it.
        Clustering cls = namespaceClusterService.process(matrix, "/");
        clusterFileService.saveWithExtension(cls, outputPath);
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    public void setNamespaceClusterService(NamespaceClusterService namespaceClusterService) {
        this.namespaceClusterService = namespaceClusterService;
    }

    public void setClusterFileService(ClusteringFileService clusterFileService) {
        this.clusterFileService = clusterFileService;
    }
}
