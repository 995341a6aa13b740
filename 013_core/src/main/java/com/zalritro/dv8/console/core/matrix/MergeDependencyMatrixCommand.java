/*
 * Combines several stored dependency matrices into one. execute checks for arguments, loads each
 * input path through the file service into a list, passes the whole list to the merge service and
 * saves the merged matrix at the output path. Both services are supplied by setters.
 */
package com.zalritro.dv8.console.core.matrix;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.MergeDependencyMatrixService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

public class MergeDependencyMatrixCommand extends AbstractSimpleConsoleCommand {

    private MergeDependencyMatrixService<String> service;
    private DependencyMatrixFileService matrixFileService;

    public void setService(MergeDependencyMatrixService<String> mergeService)
    {
        this.service = mergeService;
    }

    @Override
    public String getName() {
        return "core:merge-matrix";
    }

    @Override
    public String getSimpleName() {
        return "merge-matrix";
    }

    @Override
    public void execute(Console console, CommandLine args) {

        // Uses the empty-argument check, not the invalid-argument check that the import and export
        // commands call.
        if (this.emptyArgList(console, args))
        {
            return;
        }

        Pair<List<Path>, Path> entry = this.getMultipleInputsIOPathsPair(args);
        List<Path> inputPaths = entry.getLeft();
        Path outputPath = entry.getRight();

        // Matrices are added in the order getMultipleInputsIOPathsPair returns the paths, and the
        // merge service receives them in that order. An exception from any load ends the run
        // before anything is saved.
        List<DependencyMatrix<String>> matrices = new ArrayList<>();

        for (Path path: inputPaths)
        {
            matrices.add(this.matrixFileService.load(path));
        }

        DependencyMatrix<String> mergedMatrix = this.service.merge(matrices);

        this.matrixFileService.saveWithExtension(mergedMatrix, outputPath);
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService)
    {
        this.matrixFileService = matrixFileService;
    }
}
