/*
 * Extracts a sub-matrix for chosen subsystems. It reads the input and output paths plus the
 * subsystem and delimiter options, loads the dependency matrix, and asks the subsystem service
 * which variable indexes belong to the named subsystems. It then filters the matrix down to those
 * variables. The result is saved only if it keeps at least one variable; otherwise a warning is
 * logged and printed. The services come through setters and must be set before execute.
 */
package com.zalritro.dv8.console.core;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.core.internal.SubSystemService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyMatrixFilterService;

import gnu.trove.TIntCollection;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SubSystemSplitCommand extends AbstractSimpleConsoleCommand {
    private static final Logger logger = LogManager.getLogger(SubSystemSplitCommand.class);
    private SubSystemService subSystemService;
    private DependencyMatrixFilterService<String> filterService;
    private DependencyMatrixFileService matrixFileService;


    public void setSubSystemService(SubSystemService subSystemService) {
        this.subSystemService = subSystemService;
    }

    public void setFilterService(DependencyMatrixFilterService<String> filterService) {
        this.filterService = filterService;
    }

    @Override
    public String getName() {
        return "core:split-subsystem";
    }

    @Override
    public String getSimpleName() {
        return "split-subsystem";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        if (invalidArgList(console, args)) {
            return;
        }
        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();
        // The subsystem option holds one or more whitespace-separated names; the delimiter option
        // goes to the subsystem service unchanged.
        String subsystemsString = args.getOptionValue("subsystem");
        String delimiter = args.getOptionValue("delimiter");

        // A set drops repeats, so "api core api" yields the two names api and core.
        Set<String> subsystems = new HashSet<>();
        // Splitting on runs of whitespace turns "a   b" into two names, but leading whitespace as
        // in " a b" gives an empty first element, which is also added to the set.
        String[] subsystemNames = subsystemsString.split("\\s+");
        for (int i = 0; i < subsystemNames.length; i++) {
            subsystems.add(subsystemNames[i]);
        }

        DependencyMatrix<String> matrix = matrixFileService.load(inputPath);

        // Returns the indexes of the matrix variables to keep, as a primitive int collection.
        TIntCollection includedVariables = subSystemService.process(matrix, subsystems, delimiter);

        DependencyMatrix<String> subMatrix = filterService.filterByVariables(matrix, includedVariables);
        // When no variable matched the named subsystems, execution ends here and no output file is
        // written.
        if (validMatrix(subMatrix)) {
            matrixFileService.saveWithExtension(subMatrix, outputPath);
        } else {
            logger.warn("Matrix size is zero");
            console.println(resources.getString("empty.matrix.warning"));
        }
    }

    /**
     * True only when the filtered matrix has at least one variable.
     */
    private boolean validMatrix(DependencyMatrix<String> subMatrix) {
        if (subMatrix.getSize() > 0) {
            return true;
        }
        return false;
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }
}
