/*
 * Template for commands that turn an external clustering file into the tool's clustering format.
 * The execute method checks the arguments, reads the input and output paths, calls the subclass's
 * loadClustering on the input, and saves the result with the clustering file service. An
 * IOException from loading is logged and rethrown as a DeviateException carrying FILE_READ_ERROR.
 */
package com.zalritro.dv8.console.core.cluster;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractImportClusteringCommand extends AbstractSimpleConsoleCommand {
    private static final Logger logger = LogManager.getLogger(AbstractImportClusteringCommand.class);
    private ClusteringFileService clusterFileService;

    @Override
    public void execute(Console console, CommandLine args) {
        if (invalidArgList(console, args)) {
            return;
        }
        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();
        try {
            Clustering cluster = loadClustering(inputPath);
            clusterFileService.saveWithExtension(cluster, outputPath);
        } catch (IOException ex) {
            logger.warn("Unable to import clustering", ex);
            // Uses the cluster package's ErrorCodeRegistry, not the console-core enum of the same
            // name; the caught exception is handed to the builder along with the code.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
        }
    }

    /**
     * Subclasses parse inputPath in their own format; any IOException they throw ends up reported
     * as FILE_READ_ERROR.
     */
    protected abstract Clustering loadClustering(Path inputPath) throws IOException ;

    public void setClusterFileService(ClusteringFileService clusterFileService) {
        this.clusterFileService = clusterFileService;
    }
}
