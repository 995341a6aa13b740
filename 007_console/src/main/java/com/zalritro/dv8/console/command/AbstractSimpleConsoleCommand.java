package com.zalritro.dv8.console.command;

import com.zalritro.dv8.io.Console;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * ConsoleCommand base class with helpers for reading input and
 * output paths from the command line.
 *
 */
public abstract class AbstractSimpleConsoleCommand
    extends AbstractConsoleCommand {

    /**
     * Reads the CommandLine's input and output paths, returning a Pair.
     * Without an output option, the input's base name is used as output.
     *
     * @param args CommandLine arguments to read.
     * @return a Pair that contains input and output Paths
     */
    protected Pair<Path, Path> getIOPathsPair(final CommandLine args) {
        // Precondition: at least one positional argument, since get(0) throws on an empty list.
        // invalidArgList or emptyArgList checks this first.
        String inputPathString = args.getArgList().get(0).trim();
        String outputPathString = "";
        // When both options are given, outputFolder takes precedence over outputFile.
        if (args.hasOption("outputFolder")) {
            outputPathString = args.getOptionValue("outputFolder").trim();
        } else if (args.hasOption("outputFile")) {
            outputPathString = args.getOptionValue("outputFile").trim();
        }
        if (StringUtils.isBlank(outputPathString)) {
            // With no usable output option, input "data/model.json" gives the relative output path
            // "model".
            outputPathString = FilenameUtils.getBaseName(inputPathString);
        }
        return Pair.of(Paths.get(inputPathString),
            Paths.get(outputPathString));
    }

    /**
     * Checks if argument list is empty. If it is,
     * prints empty inputs warning.
     * @param console console warning to print to.
     * @param args command line arguments to check.
     * @return true if argument list is empty. false otherwise.
     */
    protected boolean emptyArgList(final Console console,
                                   final CommandLine args) {
        if (args.getArgList().isEmpty()) {
            console.println(resources.getString("empty.inputs.warning"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every positional argument is an input. Unlike getIOPathsPair there is no base-name fallback:
     * without an output option the output path is empty.
     */
    protected Pair<List<Path>, Path> getMultipleInputsIOPathsPair(
        final CommandLine args) {
        List<Path> inputPaths = args.getArgList().stream()
            .map(path -> Paths.get(path.trim())).collect(Collectors.toList());
        String outputPathString = "";
        if (args.hasOption("outputFolder")) {
            outputPathString = args.getOptionValue("outputFolder").trim();
        } else if (args.hasOption("outputFile")) {
            outputPathString = args.getOptionValue("outputFile").trim();
        }
        return Pair.of(inputPaths, Paths.get(outputPathString));
    }

    /**
     * Prints a warning and returns true unless exactly one positional argument was given.
     */
    protected boolean invalidArgList(final Console console,
                                     final CommandLine args) {
        if (args.getArgList().size() > 1) {
            console.println(resources.getString("multiple.inputs.warning"));
            return true;
        } else {
            return emptyArgList(console, args);
        }
    }
}
