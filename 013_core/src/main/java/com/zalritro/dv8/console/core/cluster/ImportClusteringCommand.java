/*
 * Converts a clustering file in JSON or XML into the tool's clustering format, under the command
 * name convert-cluster. JSON is the default import service and the xml option selects XML. After
 * the argument check, the chosen service loads the input path and the clustering file service
 * saves the result to the output path. A DeviateException from either step is logged and rethrown
 * with FILE_READ_ERROR. The format is picked at run time from the option, not by subclassing as in
 * AbstractImportClusteringCommand.
 */
package com.zalritro.dv8.console.core.cluster;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.cluster.ClusteringImportService;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;
import com.zalritro.dv8.cluster.internal.ClusteringJsonImportService;
import com.zalritro.dv8.cluster.internal.ClusteringXmlImportService;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportClusteringCommand extends AbstractSimpleConsoleCommand {
    private static final Logger logger = LogManager.getLogger(ImportClusteringCommand.class);
    /**
     * Holds the import service picked by the latest execute call; it is reassigned at the start of
     * every run.
     */
    private ClusteringImportService service;
    private ClusteringJsonImportService jsonClusterImportService;
    private ClusteringXmlImportService xmlClusterImportService;
    private ClusteringFileService clusterFileService;

    @Override
    public String getName() {
        return "core:convert-cluster";
    }

    @Override
    public String getSimpleName() {
        return "convert-cluster";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // Reset on every call, so a run without the xml option goes back to JSON even if an
        // earlier run used XML.
        service = jsonClusterImportService;
        if (args.hasOption("xml")) {
            service = xmlClusterImportService;
        }
        if (invalidArgList(console, args)) {
            return;
        }
        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();
        try {
            Clustering cluster = service.loadClustering(inputPath);
            clusterFileService.saveWithExtension(cluster, outputPath);
        } catch (DeviateException ex) {
            logger.warn("Unable to import clustering", ex);
            // Uses the cluster package's ErrorCodeRegistry, not the console-core enum of the same
            // name; the caught exception is passed to the builder with the code.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
        }
    }

    public void setClusterFileService(ClusteringFileService clusterFileService) {
        this.clusterFileService = clusterFileService;
    }

    public void setJsonClusterImportService(ClusteringJsonImportService jsonClusterImportService) {
        this.jsonClusterImportService = jsonClusterImportService;
    }

    public void setXmlClusterImportService(ClusteringXmlImportService xmlClusterImportService) {
        this.xmlClusterImportService = xmlClusterImportService;
    }
}
