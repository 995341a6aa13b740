/*
 * Builds a clustering from a dependency matrix and saves it, choosing between a recursive and a
 * simple hierarchy service. The execute method checks the arguments, takes the input matrix path
 * and the output clustering path, and loads the matrix. It then runs one of the two services based
 * on the recursive flag and saves the resulting clustering. Only the recursive path reads extra
 * settings from the command line, through configureOptions.
 */
package com.zalritro.dv8.console.drhier;

import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.drhier.service.HierarchyServiceOptions;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyServiceOptions;
import com.zalritro.dv8.drhier.service.SimpleHierarchyService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

public class HierarchyCommand extends AbstractSimpleConsoleCommand {

    /**
     * All four services are injected through setters and must be set before execute runs. The
     * recursive and simple services are each used only on their own branch.
     */
    private RecursiveHierarchyService recursiveService;
    private SimpleHierarchyService simpleService;
    private DependencyMatrixFileService matrixFileService;
    private ClusteringFileService clusterFileService;

    public void setRecursiveService(RecursiveHierarchyService recursiveService) {
        this.recursiveService = recursiveService;
    }

    public void setSimpleService(SimpleHierarchyService simpleService) {
        this.simpleService = simpleService;
    }

    @Override
    public String getName() {
        return "dr-hier:dr-hier";
    }

    @Override
    public String getSimpleName() {
        return "dr-hier";
    }

    @Override
    public void execute(Console console, CommandLine args) {

        if (invalidArgList(console, args)) {
            return;
        }

        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputMatrixPath = entry.getLeft();
        Path outputClusteringPath = entry.getRight();

        // load matrix
        DependencyMatrix<String> matrix = matrixFileService.load(inputMatrixPath);
        Clustering cls;

        // compute clustering
        if (args.hasOption("recursive")) {
            // The simple branch below passes default options, so the modules and maxDepth settings
            // have no effect without the recursive flag.
            RecursiveHierarchyServiceOptions opts = new RecursiveHierarchyServiceOptions();
            configureOptions(args, opts);
            cls = recursiveService.compute(opts, matrix);
        } else {
            HierarchyServiceOptions opts = new HierarchyServiceOptions();
            cls = simpleService.compute(opts, matrix);
        }

        // The clustering is saved whichever service produced it, with no check for an empty
        // result.
        clusterFileService.saveWithExtension(cls, outputClusteringPath);
    }

    /**
     * Each setting is applied only when its option is present, so an option left out keeps the
     * default from the options object.
     */
    private void configureOptions(CommandLine args, RecursiveHierarchyServiceOptions opts) {

        if (args.hasOption("modules")) {
            opts.setMergingConceptualModules(true);
        }
        if (args.hasOption("maxDepth")) {
            // A maxDepth of "3" sets a recursion limit of 3. A non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which leaves execute before anything
            // is saved.
            opts.setRecursionLimit(Integer.parseInt(args.getOptionValue("maxDepth")));
        }
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    public void setClusterFileService(ClusteringFileService clusterFileService) {
        this.clusterFileService = clusterFileService;
    }

}
