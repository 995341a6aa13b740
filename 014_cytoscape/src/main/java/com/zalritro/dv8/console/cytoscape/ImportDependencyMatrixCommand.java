/*
 * Implements a console command that converts a Cytoscape XML file into a saved dependency matrix.
 * It first picks the dependency type map, then checks the arguments, resolves the input and output
 * paths, imports the graph while allowing new dependency kinds, and writes the result. The three
 * services are injected through setters and must all be set before execute runs.
 */
package com.zalritro.dv8.console.cytoscape;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeCode;
import com.zalritro.dv8.matrix.DependencyTypeFileService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

@Licensed("dv8.cytoscape")
public class ImportDependencyMatrixCommand extends AbstractSimpleConsoleCommand {
    private DependencyMatrixFileService matrixFileService;
    private DependencyTypeFileService dependencyTypeFileService;
    private DependencyMatrixCytoscapeImportService importMatrixService;

    public String getName() {
        return "cytoscape:convert-matrix";
    }

    public String getSimpleName() {
        return "convert-matrix";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        final Map<String, DependencyType> dependTypeMap;
        // A dependPath file takes precedence over a named dependType; with neither option, the
        // default DV8 dependency types are loaded.
        if (args.hasOption("dependPath")) {
            Path dependencyTypeFile = Paths.get(args.getOptionValue("dependPath"));
            dependTypeMap = dependencyTypeFileService.loadDependencyType(dependencyTypeFile);
        } else if (args.hasOption("dependType")) {
            String dependencyType = args.getOptionValue("dependType");
            dependTypeMap = dependencyTypeFileService.loadDependencyType(dependencyType);
        } else {
            dependTypeMap = dependencyTypeFileService.loadDependencyType(DependencyTypeCode.DV8_DEPENDENCY);
        }

        // The type map is loaded before the arguments are checked; when the inherited check
        // reports them invalid, execute returns without importing or saving anything.
        if (invalidArgList(console, args))
            return;

        Pair<Path, Path> entry = getIOPathsPair(args);

        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();

        // The custom-type variant adds unknown dependency kinds found in the file to dependTypeMap
        // instead of failing on them.
        DependencyMatrix<String> matrix = importMatrixService.loadDependencyMatrixWithCustomType(inputPath, dependTypeMap);
        matrixFileService.saveWithExtension(matrix, outputPath);
    }

    public void setDependencyTypeFileService(DependencyTypeFileService dependencyTypeFileService) {
        this.dependencyTypeFileService = dependencyTypeFileService;
    }

    public void setImportMatrixService(DependencyMatrixCytoscapeImportService importMatrixService) {
        this.importMatrixService = importMatrixService;
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

}
