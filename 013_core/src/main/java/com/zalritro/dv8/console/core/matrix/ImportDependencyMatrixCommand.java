/*
 * Works in the opposite direction from export-matrix, turning an external JSON or XML dependency
 * description into the program's own matrix file. execute chooses the importer, checks the
 * arguments, resolves a map of dependency types, reads the input through the importer with that
 * map, then saves the result with the matrix file service at the output path. The four services
 * are supplied through setters and must be set before execute runs.
 */
package com.zalritro.dv8.console.core.matrix;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyMatrixImportService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeCode;
import com.zalritro.dv8.matrix.DependencyTypeFileService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixJsonImportService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixXmlImportService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

public class ImportDependencyMatrixCommand extends AbstractSimpleConsoleCommand {

    private DependencyMatrixFileService matrixFileService;
    private DependencyMatrixJsonImportService jsonMatrixImportService;
    private DependencyMatrixXmlImportService xmlMatrixImportService;
    private DependencyTypeFileService dependencyTypeFileService;

    @Override
    public String getName() {
        return "core:convert-matrix";
    }

    @Override
    public String getSimpleName() {
        return "convert-matrix";
    }

    @Override
    public void execute(Console console, CommandLine args) {

        // The "xml" option swaps in the XML importer.
        DependencyMatrixImportService importService = this.jsonMatrixImportService;
        if (args.hasOption("xml"))
        {
            importService = this.xmlMatrixImportService;
        }

        if (this.invalidArgList(console, args))
        {
            return;
        }

        // The type map is resolved by precedence. A dependPath file wins, then a dependType value,
        // then the built-in DV8_DEPENDENCY set. If both options are given, dependType is ignored.
        Map<String, DependencyType> dependTypeMap;

        if (args.hasOption("dependPath")) {
            // dependPath is read as a filesystem path, while dependType below goes to the String
            // overload of loadDependencyType unchanged.
            dependTypeMap = this.dependencyTypeFileService.loadDependencyType(Paths.get(args.getOptionValue("dependPath")));
        }
        else if (args.hasOption("dependType")) {
            dependTypeMap = this.dependencyTypeFileService.loadDependencyType(args.getOptionValue("dependType"));
        }
        else {
            dependTypeMap = dependencyTypeFileService.loadDependencyType(DependencyTypeCode.DV8_DEPENDENCY);
        }

        Pair<Path, Path> entry = this.getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();

        // The resolved type map is passed to the importer with the input path, so the dependency
        // kinds it is given depend on which option chose the map above.
        DependencyMatrix<String> matrix = importService.loadDependencyMatrixWithCustomType(inputPath, dependTypeMap);

        // Only the matrix and path are passed, so any file naming or format choice on saving is
        // left to the file service.
        this.matrixFileService.saveWithExtension(matrix, outputPath);
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService)
    {
        this.matrixFileService = matrixFileService;
    }

    public void setJsonMatrixImportService(DependencyMatrixJsonImportService jsonMatrixImportService)
    {
        this.jsonMatrixImportService = jsonMatrixImportService;
    }

    public void setXmlMatrixImportService(DependencyMatrixXmlImportService xmlMatrixImportService) {this.xmlMatrixImportService = xmlMatrixImportService;}

    public void setDependencyTypeFileService(DependencyTypeFileService dependencyTypeFileService)
    {
        this.dependencyTypeFileService = dependencyTypeFileService;
    }
}
