/*
 * Runs architecture-issue detection from the console. It loads a dependency matrix from the input
 * path and fills a ParameterConfig from command-line options. It then narrows the matrix to the
 * dependency types ArchIssueUtil.filterStructDep keeps, computes a recursive hierarchy clustering
 * and a namespace clustering, and hands the config to the issue service. Results go into an output
 * directory that is emptied first. The services execute uses are injected through setters and must
 * be set before it runs. The dependency-type selectors run after filtering, because "*" expands to
 * the type names the filtered matrix still holds.
 */
package com.zalritro.dv8.console.archissue;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archissue.service.ArchIssueOutputService;
import com.zalritro.dv8.archissue.service.ArchIssueService;
import com.zalritro.dv8.archissue.service.ParameterConfig;
import com.zalritro.dv8.archissue.service.model.ArchIssue;
import com.zalritro.dv8.archissue.service.util.ArchIssueUtil;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.core.internal.NamespaceClusterService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyServiceOptions;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyMatrixFilterService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArchIssueCommand extends AbstractSimpleConsoleCommand {
    private static final Logger logger = LogManager.getLogger(ArchIssueCommand.class);
    /**
     * Given as the value of cliqueDepends or uihDepends, this selects the types left in the
     * filtered matrix instead of a comma-separated list.
     */
    public static final String SELECT_ALL_DEPENDENCY_TYPE_NOTATION = "*";

    private RecursiveHierarchyService recursiveService;
    private NamespaceClusterService namespaceService;
    private DependencyMatrixFilterService<String> filterService;
    private DependencyMatrixFileService matrixFileService;
    private ArchIssueService service;
    private ArchIssueOutputService outputService;

    public void setService(ArchIssueService issueService) {
        this.service = issueService;
    }

    public void setRecursiveService(RecursiveHierarchyService recursiveService) {
        this.recursiveService = recursiveService;
    }

    public void setNamespaceService(NamespaceClusterService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setFilterService(DependencyMatrixFilterService<String> filterService) {
        this.filterService = filterService;
    }

    @Override
    public String getName() {
        return "arch-issue:arch-issue";
    }

    @Override
    public String getSimpleName() {
        return "arch-issue";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // Returns without loading or writing anything when the inherited argument check fails.
        if (invalidArgList(console, args)) {
            return;
        }

        // Load input and prepare configuration
        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();

        DependencyMatrix<String> matrix = matrixFileService.load(inputPath);

        ParameterConfig config = new ParameterConfig();
        // Kept in a local and stored in config only after computeThreshold scales it by the size
        // of the filtered matrix.
        double structImpactThreshold = getStructImpactThreshold(args, config);
        setHistoryImpactThreshold(args, config);
        setUiCochange(args, config);
        setCrossingCochange(args, config);
        setMvCochange(args, config);
        setCrossingFanIn(args, config);
        setCrossingFanOut(args, config);
        setUihInheritance(args, config);
        // An unsupported format ends the command here, before filtering, clustering or any output;
        // the warning is printed inside the check.
        if (checkAndIfInvalidOutputFormat(console, args, config)) return;
        // Filtering must precede the collection of type names and the threshold scaling below, so
        // both see only the remaining types and variables.
        matrix = filterMatrix(matrix, config);

        // Names are lower-cased so they match the lower-cased user lists built by the dependency
        // setters.
        Set<String> filteredDepends = matrix.getDependencyTypes()
                .stream()
                .map(DependencyType::getName)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());

        setCliqueDepends(args, config, filteredDepends);
        // Runs after setUihInheritance, because the "*" branch subtracts the inheritance types
        // already stored in config.
        setUihDepends(args, config, filteredDepends);

        // For example, 0.1 with a 200-variable matrix becomes 20, while 5 stays 5.
        structImpactThreshold = computeThreshold(structImpactThreshold, matrix.getSize());
        config.setStructImpactThreshold(structImpactThreshold);

        // Compute drhier and namespace
        RecursiveHierarchyServiceOptions opts = new RecursiveHierarchyServiceOptions();
        opts.setMergingConceptualModules(true);
        Clustering drhier = recursiveService.compute(opts, matrix);
        config.setDrhier(drhier);

        // The namespace clustering uses "/" as its separator.
        Clustering namespace = namespaceService.process(matrix, "/");
        config.setNamespace(namespace);

        // Issue detection and output processing
        List<ArchIssue> issues = service.process(config);

        try {
            // Deleting the directory removes files from an earlier run, and ensurePathExist
            // recreates it before writing. An IOException from the calls in this try block becomes
            // a DeviateException naming the folder.
            FileUtils.deleteDirectory(outputPath.toFile());
            FilePathUtils.ensurePathExist(outputPath);

            output(issues, outputPath, config);
            // The fileStat option adds a file statistics output built from the issues and the
            // matrix variables.
            if (args.hasOption("fileStat")) {
                outputService.outputFileStat(issues, outputPath, matrix.getVariables());
            }

        } catch (IOException ex) {
            logger.warn("Unable to create output directory", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_WRITE_OUTPUT, ex, ErrorCodeRegistry.FOLDER_ARG, createString(outputPath));
        }
    }

    //region Help methods

    public void setUihDepends(CommandLine args, ParameterConfig config, Set<String> filteredDepends) {
        // With "*", the result is every filtered type except the inheritance types. For example,
        // filtered {call, extend, use} and inheritance {extend} give {call, use}. Otherwise the
        // user's list is used as given.
        if (args.hasOption("uihDepends")) {
            String filteredDependsInput = args.getOptionValue("uihDepends");
            if (filteredDependsInput.equals(SELECT_ALL_DEPENDENCY_TYPE_NOTATION)) {
                Set<String> inheritanceDepends = config.getInheritanceDepends();
                config.setInheritanceFilteredDepends(filteredDepends.stream().filter(e -> !inheritanceDepends.contains(e)).collect(Collectors.toSet()));
            }
            else {
                // Items are trimmed and lower-cased, so " Call, Use " becomes {call, use}.
                config.setInheritanceFilteredDepends(Arrays.stream(filteredDependsInput.split(","))
                        .map(e -> e.trim().toLowerCase())
                        .collect(Collectors.toSet())
                );
            }
        }
    }

    public void setCliqueDepends(CommandLine args, ParameterConfig config, Set<String> filteredDepends) {
        // "*" also sets a flag recording that all types were chosen, alongside the filtered type
        // set itself. A plain list leaves that flag untouched.
        if (args.hasOption("cliqueDepends")) {
            String filteredDependsInput = args.getOptionValue("cliqueDepends");
            if (filteredDependsInput.equals(SELECT_ALL_DEPENDENCY_TYPE_NOTATION)) {
                config.setCliqueUseAllTypesFilteredDepends(true);
                config.setCliqueFilteredDepends(filteredDepends);
            }
            else {
                config.setCliqueFilteredDepends(Arrays.stream(filteredDependsInput.split(","))
                        .map(e -> e.trim().toLowerCase())
                        .collect(Collectors.toSet()));
            }
        }
    }

    /**
     * Returns true only when the format is neither dsm nor json, compared ignoring case. A valid
     * value is stored with the user's casing, and when the option is absent config keeps its
     * default.
     */
    public boolean checkAndIfInvalidOutputFormat(Console console, CommandLine args, ParameterConfig config) {
        if (args.hasOption("outputFormat")){
            String outputFormat = args.getOptionValue("outputFormat");
            if (outputFormat.equalsIgnoreCase("dsm") || outputFormat.equalsIgnoreCase("json")){
                config.setOutputFormat(outputFormat);
            } else {
                console.println(resources.getString("invalid.output.format.warning"));
                return true;
            }
        }
        return false;
    }

    public void setUihInheritance(CommandLine args, ParameterConfig config) {
        if (args.hasOption("uihInheritance")) {
            String inheritanceDepends = args.getOptionValue("uihInheritance");
            // Parsed like the other lists: split on commas, trimmed and lower-cased. The result is
            // what setUihDepends later subtracts for "*".
            config.setInheritanceDepends(Arrays.stream(inheritanceDepends.split(","))
                    .map(e -> e.trim().toLowerCase())
                    .collect(Collectors.toSet()));
        }
    }

    public void setCrossingFanOut(CommandLine args, ParameterConfig config) {
        if (args.hasOption("crossingFanOut")) {
            // Each integer option is parsed with Integer.parseInt, so a non-integer value throws
            // NumberFormatException out of execute.
            config.setCrossingFanOut(Integer.parseInt(args.getOptionValue("crossingFanOut")));
        }
    }

    public void setCrossingFanIn(CommandLine args, ParameterConfig config) {
        if (args.hasOption("crossingFanIn")) {
            config.setCrossingFanIn(Integer.parseInt(args.getOptionValue("crossingFanIn")));
        }
    }

    public void setMvCochange(CommandLine args, ParameterConfig config) {
        if (args.hasOption("mvCochange")) {
            // Overwrites the config default only when the option is present, as do the other
            // integer setters.
            config.setMovCochangeThreshold(Integer.parseInt(args.getOptionValue("mvCochange")));
        }
    }

    public void setCrossingCochange(CommandLine args, ParameterConfig config) {
        if (args.hasOption("crossingCochange")) {
            config.setCrsCochangeThreshold(Integer.parseInt(args.getOptionValue("crossingCochange")));
        }
    }

    public void setUiCochange(CommandLine args, ParameterConfig config) {
        if (args.hasOption("uiCochange")) {
            config.setUifCochangeThreshold(Integer.parseInt(args.getOptionValue("uiCochange")));
        }
    }

    public void setHistoryImpactThreshold(CommandLine args, ParameterConfig config) {
        if (args.hasOption("uiHistoryImpact")) {
            config.setHistoryImpactThreshold(Integer.parseInt(args.getOptionValue("uiHistoryImpact")));
        }
    }

    /**
     * Starts from the default of the fresh config. It returns the parsed option without writing it
     * back, leaving execute to scale and store it.
     */
    public double getStructImpactThreshold(CommandLine args, ParameterConfig config) {
        double structImpactThreshold = config.getStructImpactThreshold();
        if (args.hasOption("uiStructImpact")) {
            structImpactThreshold = Double.parseDouble(args.getOptionValue("uiStructImpact"));
        }
        return structImpactThreshold;
    }

    /**
     * The summary, instance index and matrix are written in that order. A failure in one is logged
     * and rethrown as UNABLE_TO_WRITE_OUTPUT, so later outputs are skipped.
     */
    private void output(List<ArchIssue> issues, Path outputPath, ParameterConfig config) {
        try {
            service.outputSummary(issues, outputPath);
        } catch (FileNotFoundException ex) {
            logger.warn("Unable to save the summary file", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_WRITE_OUTPUT, ex, ErrorCodeRegistry.FOLDER_ARG, createString(outputPath));
        }

        try {
            service.outputInstances(issues, outputPath);
        } catch (IOException ex) {
            logger.warn("Unable to save the issue index file", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_WRITE_OUTPUT, ex, ErrorCodeRegistry.FOLDER_ARG, createString(outputPath));
        }

        try {
            // outputMatrix receives config because the matrix output depends on settings such as
            // the chosen output format.
            service.outputMatrix(issues, outputPath, config);
        } catch (DeviateException ex) {
            logger.warn("Unable to save the dependency matrix file", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_WRITE_OUTPUT, ex, ErrorCodeRegistry.FOLDER_ARG, createString(outputPath));
        }
    }

    /**
     * Keeps the folder argument of the error message non-null even when no path was resolved.
     */
    private String createString(Path path) {
        if (path == null) {
            return "null";

        } else {
            return path.toString();
        }
    }

    /**
     * Values below 1 are read as a fraction of the matrix size; 1 and above are absolute counts.
     */
    private double computeThreshold(double threshold, int size) {
        if (threshold < 1)
            return threshold * size;
        else return threshold;
    }

    /**
     * Also stores the matrix it receives into config. The result of this method replaces the
     * matrix in execute.
     */
    private DependencyMatrix<String> filterMatrix(DependencyMatrix<String> matrix, ParameterConfig config) {
        config.setDependencyMatrix(matrix);
        Collection<DependencyType> original = matrix.getDependencyTypes();
        Collection<DependencyType> filtered = ArchIssueUtil.filterStructDep(original);
        // A size difference is the test for whether any type was removed. When none was, the same
        // matrix is returned and filterService is not called.
        if (original.size() != filtered.size()) {
            return filterService.filterByDependencyTypes(matrix, filtered);
        } else {
            return matrix;
        }
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    public void setOutputService(ArchIssueOutputService outputService) {
        this.outputService = outputService;
    }

    //endregion


}
