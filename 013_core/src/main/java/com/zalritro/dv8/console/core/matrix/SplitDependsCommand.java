/*
 * Rewrites a stored matrix with the split service. execute reads the comma-separated depends
 * option, normalizes it into a set of names, loads the input matrix, passes set and matrix to the
 * service and saves the returned matrix at the output path. Both services arrive through setters.
 */
package com.zalritro.dv8.console.core.matrix;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.SplitDependsService;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

public class SplitDependsCommand extends AbstractSimpleConsoleCommand{

    private DependencyMatrixFileService matrixFileService;
    private SplitDependsService<String> splitDependsService;

    @Override
    public String getName() {
        return "core:split-depends";
    }

    @Override
    public String getSimpleName() {
        return "split-depends";
    }

    @Override
    public void execute(Console console, CommandLine args) {

        if (this.emptyArgList(console, args))
        {
            return;
        }

        Pair<Path, Path> entry = this.getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();

        String depends = args.getOptionValue("depends");

        // Each entry is trimmed and lower-cased, and the set drops repeats, so "Call, USE ,call"
        // becomes {call, use}. toLowerCase without a Locale uses the platform default locale.
        Set<String> dependsSet = Arrays.stream(depends.split(","))
                .map(e -> e.trim().toLowerCase())
                .collect(Collectors.toSet());

        DependencyMatrix<String> matrix = this.matrixFileService.load(inputPath);

        // The service receives the names lower-cased and trimmed, not as typed on the command
        // line.
        DependencyMatrix<String> newMatrix = this.splitDependsService.split(dependsSet, matrix);

        this.matrixFileService.saveWithExtension(newMatrix, outputPath);
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    public void setSplitDependsService(SplitDependsService<String> splitDependsService) {
        this.splitDependsService = splitDependsService;
    }
}
