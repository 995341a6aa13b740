/*
 * Exports a stored clustering to JSON or XML. JSON is the default, and the xml option switches to
 * the XML service. After the argument check, the clustering is loaded from the input path and
 * written to the output path, with a name derived from the output path. The three services are
 * injected through setters.
 */
package com.zalritro.dv8.console.core.cluster;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringExportService;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.cluster.internal.ClusteringJsonExportService;
import com.zalritro.dv8.cluster.internal.ClusteringXmlExportService;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.util.FilePathUtils;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

public class ExportClusteringCommand extends AbstractSimpleConsoleCommand {
    private ClusteringXmlExportService xmlService;
    private ClusteringJsonExportService jsonService;
    private ClusteringFileService clusterFileService;

    @Override
    public String getName() {
        return "core:export-cluster";
    }

    @Override
    public String getSimpleName() {
        return "export-cluster";
    }

    public void setXmlService(ClusteringXmlExportService xmlService) {
        this.xmlService = xmlService;
    }

    public void setJsonService(ClusteringJsonExportService jsonService) {
        this.jsonService = jsonService;
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // The format is chosen before the argument check: with the xml option present the XML
        // service is used, otherwise the JSON one.
        ClusteringExportService service = jsonService;
        if (args.hasOption("xml")) {
            service = xmlService;
        }
        if (invalidArgList(console, args)) {
            return;
        }
        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();

        Clustering cluster = clusterFileService.load(inputPath);
        // The name stored in the export comes from the output path through
        // FilePathUtils.getBasenameFromPath, so renaming the output file changes the exported
        // clustering name.
        String clusterName = FilePathUtils.getBasenameFromPath(outputPath);
        // Both export services are used through the ClusteringExportService type, so this one call
        // serves either format.
        service.saveWithExtension(clusterName, cluster, outputPath);
    }

    public void setClusterFileService(ClusteringFileService clusterFileService) {
        this.clusterFileService = clusterFileService;
    }
}
