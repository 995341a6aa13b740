/*
 * Runs the arch-root console command. It loads a dependency matrix and a change-cost file, takes
 * as targets the changed files with at least a given number of revisions, and asks
 * RootCoverService for roots over them. Before that, it builds a design space for every file in
 * the structural part of the matrix. It does this by clustering the structural matrix once,
 * splitting out the subsystem led by that file, and cutting the full matrix down to those
 * variables. Results go to root-index.csv and to one numbered folder for each root whose matrix is
 * not empty, using services injected through the setters.
 */
package com.zalritro.dv8.console.archroot;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archroot.ArchRootException;
import com.zalritro.dv8.archroot.model.RootIndexElement;
import com.zalritro.dv8.archroot.service.RootCoverFileService;
import com.zalritro.dv8.archroot.service.RootCoverService;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.console.debtexport.content.ChangeCostParser;
import com.zalritro.dv8.drhier.service.DesignRuleSplitService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyServiceOptions;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixExportService;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeFamily;
import com.zalritro.dv8.matrix.internal.DependencyMatrixTypeDetection;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFilterService;
import com.zalritro.dv8.scm.model.ModifiedFile;
import com.zalritro.dv8.util.FilePathUtils;

import gnu.trove.TIntCollection;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RootCoverCommand extends AbstractSimpleConsoleCommand {
    private static final Logger logger = LogManager.getLogger(RootCoverCommand.class);
    private RecursiveHierarchyService hierarchyService;
    private DesignRuleSplitService splitService;
    private SimpleDependencyMatrixFilterService<String> filterService;
    private RootCoverService rootCoverService;
    private RootCoverFileService rootCoverFileService;
    /**
     * Used when no percentage option is given, and passed unchanged to RootCoverService.findRoot.
     */
    private final static double PERCENTAGE_DEFAULT = 0.8;
    /**
     * The minimum revision count a changed file needs to become a target when no frequency option
     * is given; the filter uses >=, so 2 keeps files changed in two or more revisions.
     */
    private final static int FREQUENCY_DEFAULT = 2;

    /**
     * Suffixes added after the root's number to name its merged, history and structural matrix
     * files, so root 3's history matrix is saved as 3/3-hdsm before saveWithExtension adds its
     * extension.
     */
    public final static String MERGE_SUFFIX = "-merge";
    public final static String HDSM_SUFFIX = "-hdsm";
    public final static String SDSM_SUFFIX = "-sdsm";

    private DependencyMatrixFileService matrixFileService;
    private DependencyMatrixExportService exportMatrixFileService;

    @Override
    public String getName() {
        return "arch-root:arch-root";
    }

    @Override
    public String getSimpleName() {
        return "arch-root";
    }

    public void setHierarchyService(RecursiveHierarchyService hierarchyService) {
        this.hierarchyService = hierarchyService;
    }

    public void setSplitService(DesignRuleSplitService splitService) {
        this.splitService = splitService;
    }

    public void setFilterService(SimpleDependencyMatrixFilterService<String> filterService) {
        this.filterService = filterService;
    }

    public void setRootCoverFileService(RootCoverFileService rootCoverFileService) {
        this.rootCoverFileService = rootCoverFileService;
    }

    public void setRootCoverService(RootCoverService rootCoverService) {
        this.rootCoverService = rootCoverService;
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // Returns early, writing nothing, when invalidArgList reports the arguments as invalid.
        if (invalidArgList(console, args)) {
            return;
        }

        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputPath = entry.getLeft();
        Path outputPath = entry.getRight();

        int frequency;
        if (args.hasOption("frequency")) {
            // Integer.parseInt throws NumberFormatException on non-numeric text, and no range
            // check follows, so a value of 0 or below lets every changed file pass the target
            // filter.
            frequency = Integer.parseInt(args.getOptionValue("frequency"));
        } else {
            frequency = FREQUENCY_DEFAULT;
        }

        double percentage = PERCENTAGE_DEFAULT;
        if (args.hasOption("percentage")) {
            percentage = Double.parseDouble(args.getOptionValue("percentage"));
        }

        // Unlike frequency and percentage, changeCost gets no default value here.
        Path changeCostPath = Paths.get(args.getOptionValue("changeCost"));
        ChangeCostParser changeCostParser = new ChangeCostParser(changeCostPath);

        // Load the matrix file
        DependencyMatrix<String> matrix = matrixFileService.load(inputPath);

        // Load the change cost file
        Map<String, ModifiedFile> changeMap;
        // The parser decides which of its two maps to build; only the map's values are used below,
        // so its keys do not matter to this command.
        if (changeCostParser.isIncludeTargetIssue()) {
            changeMap = changeCostParser.getIssueModifiedFileMap(matrix);
        } else {
            changeMap = changeCostParser.getChangeModifiedFileMap(matrix);
        }

        // Find out the targets required for the root cover
        List<ModifiedFile> target = changeMap.values().stream()
                .filter((change) -> (change.getRevisions().size() >= frequency)).collect(Collectors.toList());

        // Keeps only the structural dependency types. When every type is already structural the
        // sizes match, and the original matrix is reused without a filter call. If the matrix has
        // three types and two are structural, a two-type structure matrix is built instead.
        Collection<DependencyType> original = matrix.getDependencyTypes();
        Collection<DependencyType> filtered = filterStructDep(original);
        DependencyMatrix<String> structureMatrix = matrix;
        if (original.size() != filtered.size()) {
            structureMatrix = filterService.filterByDependencyTypes(matrix, filtered);
        }

        // Maps each structure-matrix file to its design space, a submatrix of the full matrix, so
        // history dependencies stay inside each space.
        Map<String, DependencyMatrix<String>> spaces = new HashMap<>();
        populateSpace(structureMatrix, matrix, spaces);

        Set<String> targetFiles = target.stream()
                .map(ModifiedFile::getFilename)
                .collect(Collectors.toSet());

        // Drops target files that the structure matrix lacks, since only its variables received an
        // entry in spaces.
        targetFiles.retainAll(structureMatrix.getVariables());
        List<RootIndexElement> roots = rootCoverService.findRoot(targetFiles, spaces, percentage);

        // root-index.csv sits directly in the output folder, next to the numbered root folders.
        Path rootFile = outputPath.resolve("root-index.csv");
        // An IOException from creating the output folder or a root folder becomes
        // UNABLE_TO_WRITE_OUTPUT naming the output folder. A failed index save is wrapped
        // separately inside outputIndex.
        try {
            FilePathUtils.ensurePathExist(outputPath);
            outputIndex(roots, rootFile);
            outputArchRoots(roots, outputPath);
        } catch (IOException ex) {
            logger.warn("Unable to create output directory", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_WRITE_OUTPUT,ex, ErrorCodeRegistry.FOLDER_ARG,outputPath.toString());
        }
    }

    /**
     * Fills spaces with one entry per structure-matrix variable. For each file, it runs the split
     * service with that single file as the design rule, then keeps the returned indices as a
     * submatrix of the full matrix. Those indices come from the structure matrix but select
     * variables in matrix.
     */
    private void populateSpace(DependencyMatrix<String> structureMatrix, DependencyMatrix<String> matrix, Map<String, DependencyMatrix<String>> spaces) {
        // Generate the tree for creating the space around the target file.
        RecursiveHierarchyServiceOptions opts = new RecursiveHierarchyServiceOptions();
        // Conceptual-module merging is switched on for the clustering that every split below
        // shares.
        opts.setMergingConceptualModules(true);

        // Computed once, before the loop, and reused for every file's split.
        Clustering cluster = hierarchyService.compute(opts, structureMatrix);
        
        // Find all space for the leading entity.
        for (int i = 0; i < structureMatrix.getSize(); i++) {
            String leadingFile = structureMatrix.getVariable(i);
            Set<String> rules = new HashSet<>();
            // A one-element rule set makes each space the subsystem led by this file alone.
            rules.add(leadingFile);

            TIntCollection subsystem = splitService.process(structureMatrix, cluster, rules);
            spaces.put(leadingFile, filterService.filterByVariables(matrix, subsystem));
        }
    }

    /**
     * Wraps an ArchRootException from the save as UNABLE_TO_SAVE_OUTPUT_FILE, passing no argument
     * for the message's ${file} placeholder.
     */
    private void outputIndex(List<RootIndexElement> roots, Path rootFile) {
        try {
            rootCoverFileService.save(roots, rootFile);
        } catch (ArchRootException ex) {
            logger.warn("Unable to save the root index file", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_SAVE_OUTPUT_FILE, ex);
        }
    }

    /**
     * Numbers root folders from 1 in list order, and a root whose matrix has no variables uses up
     * no number: roots with 4, 0 and 2 variables go to folders 1 and 2.
     */
    private void outputArchRoots(List<RootIndexElement> roots, Path outputPath) throws IOException {
        int index = 1;
        for (RootIndexElement root : roots) {
            DependencyMatrix<String> matrix = root.getMatrix();
            if (matrix.getVariables().size() > 0) {
                writeRootMatrices(index, outputPath.resolve(String.valueOf(index)), matrix);
                index++;
            }
        }
    }

    /**
     * Creates the root's folder, then picks its files from the detected type mix. A mixed matrix
     * gives 1-merge, 1-hdsm and 1-sdsm, a history-only matrix gives just 1-hdsm, and a matrix
     * without history gives just 1-sdsm, so every root gets at least one file.
     */
    private void writeRootMatrices(int index, Path rootFolderPath, DependencyMatrix<String> matrix) throws IOException {
        FilePathUtils.ensurePathExist(rootFolderPath);

        DependencyMatrixTypeDetection matrixTypeDetection = DependencyMatrixTypeDetection.detect(matrix);
        // The merged matrix is written only for matrices with mixed dependency types. The
        // structural extract is written for mixed matrices and for matrices without history
        // dependencies. The history extract is written whenever history dependencies are
        // present.
        if (matrixTypeDetection.isMixedMatrix()) {
            Path rootPath = rootFolderPath.resolve(String.valueOf(index) + MERGE_SUFFIX);
            outputMatrix(matrix, rootPath);
        }
        if (matrixTypeDetection.isHistoryDep()) {
            Path rootPath = rootFolderPath.resolve((String.valueOf(index) + HDSM_SUFFIX));
            outputMatrix(filterService.extractHistoryMatrix(matrix), rootPath);
        }
        if (matrixTypeDetection.isMixedMatrix() || !matrixTypeDetection.isHistoryDep()) {
            Path rootPath = rootFolderPath.resolve((String.valueOf(index) + SDSM_SUFFIX));
            outputMatrix(filterService.extractStructMatrix(matrix), rootPath);
        }
    }

    /**
     * The path carries no extension; saveWithExtension is given the suffixed name as is.
     */
    private void outputMatrix(DependencyMatrix<String> matrix, Path rootPath) {
        matrixFileService.saveWithExtension(matrix, rootPath);
    }

    /**
     * Keeps the input order and collects into a new list, leaving original unchanged; being
     * static, it needs no command instance.
     */
    public static Collection<DependencyType> filterStructDep(Collection<DependencyType> original) {
        return original.stream()
                .filter((type) -> (DependencyTypeFamily.isStructural(type)))
                .collect(Collectors.toList());
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    public void setExportMatrixFileService(DependencyMatrixExportService exportMatrixFileService) {
        this.exportMatrixFileService = exportMatrixFileService;
    }
}
