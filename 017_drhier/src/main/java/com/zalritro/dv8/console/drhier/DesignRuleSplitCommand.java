/*
 * Reads a dependency matrix, keeps only the part that belongs to a set of design rules named on
 * the command line, and writes that sub-matrix out. The execute method checks the arguments, takes
 * the input and output paths, and turns the rule option into a set of names. It then loads the
 * matrix through the file service and passes it with the names to the split service. The result is
 * saved only when it holds at least one element; otherwise a warning is logged and printed.
 */
package com.zalritro.dv8.console.drhier;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.drhier.service.DesignRuleSplitService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DesignRuleSplitCommand extends AbstractSimpleConsoleCommand {

    private static final Logger logger = LogManager.getLogger(DesignRuleSplitCommand.class);

    /**
     * Both services are injected through setters and must be set before execute runs.
     */
    private DesignRuleSplitService splitService;
    private DependencyMatrixFileService matrixFileService;

    public void setSplitService(DesignRuleSplitService splitService) {
        this.splitService = splitService;
    }

    @Override
    public String getName() {
        return "dr-hier:dr-split";
    }

    @Override
    public String getSimpleName() {
        return "dr-split";
    }

    @Override
    public void execute(Console console, CommandLine args) {

        if (invalidArgList(console, args)) {
            return;
        }

        // The left path is the matrix to read and the right path is where the result is written.
        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputMatrixPath = entry.getLeft();
        Path outputMatrixPath = entry.getRight();
        String rulesString = args.getOptionValue("rule");
        Set<String> rules = new HashSet<>();
        // rules are given as a whitespace-separated list
        String[] ruleNames = rulesString.split("\\s+");
        // The set drops duplicates, so "A B A" gives {A, B}. Leading whitespace makes split return
        // an empty first token, and that empty name is added as a rule too.
        for (int i = 0; i < ruleNames.length; i++) {
            rules.add(ruleNames[i]);
        }

        // load matrix
        DependencyMatrix<String> matrix = matrixFileService.load(inputMatrixPath);
        // extract the sub-matrix for the given rules
        DependencyMatrix<String> subMatrix = splitService.split(matrix, rules);
        // An empty sub-matrix writes no output file.
        if (validMatrix(subMatrix)) {
            matrixFileService.saveWithExtension(subMatrix, outputMatrixPath);
        } else {
            logger.warn("Matrix size is zero");
            console.println(resources.getString("empty.matrix.warning"));
        }

    }

    /**
     * True only for a size of one or more, so a size of zero reports the result as empty.
     */
    private boolean validMatrix(DependencyMatrix<String> submatrix) {
        if (submatrix.getSize() > 0) {
            return true;
        }
        return false;
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

}
