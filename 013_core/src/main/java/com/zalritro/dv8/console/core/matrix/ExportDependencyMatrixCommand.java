/*
 * Converts a stored dependency matrix into an external format. execute picks the JSON exporter
 * unless the xml option is given, checks the arguments, loads the matrix from the input path
 * through the file service and hands it to the chosen exporter with a name taken from the output
 * path. All three services arrive through setters and must be set before execute runs.
 */
package com.zalritro.dv8.console.core.matrix;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixExportService;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixJsonExportService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixXmlExportService;
import com.zalritro.dv8.util.FilePathUtils;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

public class ExportDependencyMatrixCommand extends AbstractSimpleConsoleCommand {

    /**
     * Only the exporter selected by the options is used in a given run.
     */
    private DependencyMatrixXmlExportService xmlService;
    private DependencyMatrixJsonExportService jsonService;
    private DependencyMatrixFileService matrixFileService;

    public void setXmlService(DependencyMatrixXmlExportService xmlService)
    {
        this.xmlService = xmlService;
    }

    public void setJsonService(DependencyMatrixJsonExportService jsonService)
    {
        this.jsonService = jsonService;
    }


    @Override
    public String getName() {
        return "core:export-matrix";
    }

    @Override
    public String getSimpleName() {
        return "export-matrix";
    }

    @Override
    public void execute(Console console, CommandLine args) {

        // The "xml" option swaps in the XML exporter.
        DependencyMatrixExportService exportService = this.jsonService;
        if (args.hasOption("xml"))
        {
            exportService = this.xmlService;
        }


        // When the inherited argument check reports a problem, the command returns before touching
        // any file, so the exporter chosen above goes unused.
        if (this.invalidArgList(console, args))
        {
            return;
        }

        Pair<Path, Path> entry = this.getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();

        DependencyMatrix<String> matrix = this.matrixFileService.load(inputPath);

        // The output file's base name, as FilePathUtils derives it, becomes the name passed to the
        // exporter along with the matrix.
        String matrixName = FilePathUtils.getBasenameFromPath(outputPath);

        exportService.saveWithExtension(matrixName, matrix, outputPath);
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService)
    {
        this.matrixFileService = matrixFileService;
    }
}
