/*
 * Computes cost figures for each hotspot sub-matrix and writes them as CSV tables. execute loads
 * the full dependency matrix and the change-cost data into two shared maps, then calls
 * runOnHotspot once for the seed hotspot folder and once for the change hotspot folder, whichever
 * exist. runOnHotspot reads the numbered hotspot matrices in binary or JSON form, and
 * calculateCost turns each one into a row of counts and ratios. outputHotspotIndex then writes the
 * rows. The three services come in through setters and must be set before execute runs.
 */
package com.zalritro.dv8.console.hotspot;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.console.debtexport.content.ChangeCostParser;
import com.zalritro.dv8.constant.HotspotKey;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeCode;
import com.zalritro.dv8.matrix.DependencyTypeFileService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixJsonImportService;
import com.zalritro.dv8.scm.model.ModifiedFile;
import com.zalritro.dv8.util.FilePathUtils;
import com.zalritro.dv8.util.StringFormatUtil;
import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

public class HotspotCostCommand extends AbstractSimpleConsoleCommand {
    /**
     * Per-file change data grouped by issue; stays null unless the change-cost file includes
     * target issues, and when null every issue column is left out of the output.
     */
    private Map<String, ModifiedFile> changeIssueStatMap;
    /**
     * Per-file change data for all commits, set on every execute before any hotspot is processed,
     * because runOnHotspot reads both maps from these fields.
     */
    private Map<String, ModifiedFile> changeCommitStatMap;

    private DependencyMatrixFileService<String> matrixFileService;
    private DependencyMatrixJsonImportService jsonImportService;
    private DependencyTypeFileService dependencyTypeFileService;


    @Override
    public String getName() {
        return "hotspot:hotspot-cost";
    }

    @Override
    public String getSimpleName() {
        return "hotspot-cost";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // Stops early on a bad argument list; the left path is the input matrix and the right path
        // is the output folder.
        if (invalidArgList(console, args)) {
            return;
        }

        Pair<Path, Path> entry = getIOPathsPair(args);
        Path inputMatrixPath = entry.getLeft();
        Path outputFolder = entry.getRight();
        String changeCostPath = args.getOptionValue("changeCost");
        String hotspotFolder = args.getOptionValue("hotspotFolder");
        // Defaults to "dsm"; a given value is lowercased and must be "dsm" or "json", otherwise a
        // warning is printed and nothing is computed.
        String hotspotFormat = "dsm";

        if (args.hasOption("hotspotFormat")) {
            hotspotFormat = args.getOptionValue("hotspotFormat").toLowerCase();
            if (!hotspotFormat.equalsIgnoreCase("dsm") && !hotspotFormat.equalsIgnoreCase("json")) {
                console.println(resources.getString("invalid.hotspot.format.warning"));
                return;
            }
        }

        DependencyMatrix<String> matrix = matrixFileService.load(inputMatrixPath);
        ChangeCostParser parser = new ChangeCostParser(Paths.get(changeCostPath));
        changeCommitStatMap = parser.getChangeModifiedFileMap(matrix);
        // Reset on every run so that issue data from an earlier execute on this instance cannot
        // leak into a run whose change-cost file has no target issues.
        changeIssueStatMap = null;

        if (parser.isIncludeTargetIssue()) {
            changeIssueStatMap = parser.getIssueModifiedFileMap(matrix);
        }

        // Each of the two hotspot subfolders is optional; if neither exists under hotspotFolder,
        // no output file is written.
        Path seedHotspotPath = Paths.get(hotspotFolder).resolve(HotspotKey.SEED_HOTSPOT_FOLDER.getKey());

        if (Files.exists(seedHotspotPath)) {
            runOnHotspot(matrix, HotspotKey.SEED_HOTSPOT_INDEX.getKey(), seedHotspotPath, outputFolder, hotspotFormat);
        }

        Path changeHotspotPath = Paths.get(hotspotFolder).resolve(HotspotKey.CHANGE_HOTSPOT_FOLDER.getKey());

        if (Files.exists(changeHotspotPath)) {
            runOnHotspot(matrix, HotspotKey.CHANGE_HOTSPOT_INDEX.getKey(), changeHotspotPath, outputFolder, hotspotFormat);
        }
    }

    private void runOnHotspot(DependencyMatrix<String> matrix, String indexName, Path hotspotPath, Path outputFolder, String hotspotFormat) {
        // Starts empty so that a format other than the two checked values yields a CSV holding
        // only a header row.
        List<Map.Entry<String, DependencyMatrix<String>>> hotspots = Collections.emptyList();
        if (hotspotFormat.equalsIgnoreCase("dsm")) {
            hotspots = readBinaryHotspots(hotspotPath);
        } else if (hotspotFormat.equalsIgnoreCase("json")) {
            hotspots = readJsonHotspots(hotspotPath);
        }

        List<List<String>> hotspotIndex = calculateCost(changeIssueStatMap, changeCommitStatMap, hotspots, matrix);
        outputHotspotIndex(hotspotIndex, outputFolder.resolve(indexName));
    }

    private void outputHotspotIndex(List<List<String>> hotspotIndex, Path path) {
        // The parent folder is created first because the output path can point into a folder that
        // does not exist yet.
        createParentFolder(path);

        // TRUNCATE_EXISTING together with CREATE makes a rerun replace an earlier index file
        // instead of appending to it.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            CSVWriter csvWriter = new CSVWriter(writer);
            for (List<String> index : hotspotIndex) {
                csvWriter.writeNext(index.toArray(new String[index.size()]));
            }
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_WRITE_OUTPUT_FILE, e, "file", path.toString());
        }
    }

    private void createParentFolder(Path path) {
        try {
            FilePathUtils.ensureParentPathExist(path);
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FOLDER, e, "file", path.toString());
        }
    }

    /**
     * Builds the CSV table. Row 0 is the header and there is one row per hotspot, in the order
     * given. Each row holds the hotspot name, file count, prone share, running prone coverage, the
     * available issue and commit counts and churn, then the ratio columns in the same order. The
     * header columns for issues and commits are added only while the first hotspot is processed.
     * With no hotspots, the header keeps just the five fixed columns.
     */
    private List<List<String>> calculateCost(Map<String, ModifiedFile> changeIssueStatMapParam, Map<String, ModifiedFile> changeCommitStatMapParam,
                                             List<Map.Entry<String, DependencyMatrix<String>>> hotspots, DependencyMatrix matrix) {
        List<List<String>> hotspotIndexList = new ArrayList<>();
        List<List<String>> hotspotIndexBody = new ArrayList<>();
        List<String> header = new ArrayList<>();
        List<String> percentageHeader = new ArrayList<>();
        boolean headerReady = false;
        // Decides which files count as change-prone. Issue data is preferred when present, and the
        // commit data is used otherwise.
        Map<String, ModifiedFile> mapStat = Objects.nonNull(changeIssueStatMapParam) ? changeIssueStatMapParam : changeCommitStatMapParam;
        Map<String, ModifiedFile> proneStat = filterProne(mapStat);
        int numberOfChangeProneFile = proneStat.size();
        double accumCoverage = 0;

        double[] issueStat = getStat(changeIssueStatMapParam);
        double totalIssuesCommits = issueStat[0];
        double totalIssueChurn = issueStat[1];

        double[] commitStat = getStat(changeCommitStatMapParam);
        double totalCommits = commitStat[0];
        double totalCommitChurn = commitStat[1];
        // Every file in the full matrix is the denominator for the FILE_PERCENT column.
        double totalFiles = matrix.getVariables().size();

        header.add(HotspotKey.ID.getKey());
        header.add(HotspotKey.FILE_COUNT.getKey());
        header.add(HotspotKey.TARGET_SUBSET.getKey());
        header.add(HotspotKey.COVER_UP_TO.getKey());

        percentageHeader.add(HotspotKey.FILE_PERCENT.getKey());

        for (Map.Entry<String, DependencyMatrix<String>> hotspotEntry : hotspots) {
            DependencyMatrix<String> hotspot = hotspotEntry.getValue();
            double size = hotspot.getVariables().size();
            // Share of this hotspot's files that are change-prone. For example, a hotspot of 4
            // files with 2 prone ones gives 2/4 = 0.5.
            double coverage = numberOfIntersections(hotspot.getVariables(), proneStat) / size;
            // Share of all prone files that fall in this hotspot. With 10 prone files overall, the
            // hotspot above gives 2/10 = 0.2. If there are no prone files, this is 0.
            double coverageUpto = numberOfChangeProneFile != 0 ? numberOfChangeProneFileInMatrix(hotspot, proneStat) / numberOfChangeProneFile : 0;
            int numberOfIssueCommits = 0;
            int numberOfIssueChurn = 0;
            int numberOfCommitFreq = 0;
            int numberOfCommitChurn = 0;

            List<String> hotspotIndex = new ArrayList<>();

            hotspotIndex.add(hotspotEntry.getKey());
            hotspotIndex.add(String.valueOf((int) size));
            hotspotIndex.add(StringFormatUtil.getDecimalString(coverage));
            // Adds up across hotspots in file order, so COVER_UP_TO is cumulative. After hotspots
            // giving 0.2 and 0.3 the column reads 0.5. A prone file in two hotspots is counted in
            // both.
            accumCoverage += coverageUpto;
            hotspotIndex.add(StringFormatUtil.getDecimalString(accumCoverage));

            List<String> percentageList = new ArrayList<>();
            percentageList.add(StringFormatUtil.getDecimalString(size / totalFiles));

            if (Objects.nonNull(changeIssueStatMapParam)) {
                // A set is used so that a revision touching several files in the hotspot is
                // counted once. TARGET_CHANGES is therefore the number of distinct revisions, not
                // the sum of per-file counts.
                Set<String> issues = new HashSet<>();

                for (String file : hotspot.getVariables()) {
                    ModifiedFile modifiedFile = changeIssueStatMapParam.get(file);
                    if (Objects.nonNull(modifiedFile)) {
                        issues.addAll(modifiedFile.getRevisions());
                    }
                }

                numberOfIssueCommits = issues.size();
                hotspotIndex.add(String.valueOf(numberOfIssueCommits));
                percentageList.add(StringFormatUtil.getDecimalString(numberOfIssueCommits / totalIssuesCommits));

                // The header grows only during the first pass; each later row appends the same
                // columns in the same order, so columns line up as long as both maps keep the same
                // null state for the whole loop.
                if (!headerReady) {
                    header.add(HotspotKey.TARGET_CHANGES.getKey());
                    percentageHeader.add(HotspotKey.TARGET_CHANGES_PERCENT.getKey());
                }

            }

            if (Objects.nonNull(changeIssueStatMapParam)) {
                for (String file : hotspot.getVariables()) {
                    ModifiedFile modifiedFile = changeIssueStatMapParam.get(file);
                    if (Objects.nonNull(modifiedFile)) {
                        // Churn, unlike revisions, is summed per file, so it can overlap between
                        // files without deduplication.
                        numberOfIssueChurn += modifiedFile.getChurn();
                    }
                }

                hotspotIndex.add(String.valueOf(numberOfIssueChurn));
                percentageList.add(StringFormatUtil.getDecimalString(numberOfIssueChurn / totalIssueChurn));

                if (!headerReady) {
                    header.add(HotspotKey.TARGET_CHURN.getKey());
                    percentageHeader.add(HotspotKey.TARGET_CHURN_PERCENT.getKey());
                }
            }

            if (Objects.nonNull(changeCommitStatMapParam)) {
                // Same distinct-revision count as the issue block, taken from the commit map,
                // which gives the CHANGES column.
                Set<String> commits = new HashSet<>();

                for (String file : hotspot.getVariables()) {
                    ModifiedFile modifiedFile = changeCommitStatMapParam.get(file);
                    if (Objects.nonNull(modifiedFile)) {
                        commits.addAll(modifiedFile.getRevisions());
                    }
                }

                numberOfCommitFreq = commits.size();
                hotspotIndex.add(String.valueOf(numberOfCommitFreq));
                percentageList.add(StringFormatUtil.getDecimalString(numberOfCommitFreq / totalCommits));

                if (!headerReady) {
                    header.add(HotspotKey.CHANGES.getKey());
                    percentageHeader.add(HotspotKey.CHANGES_PERCENT.getKey());
                }
            }

            if (Objects.nonNull(changeCommitStatMapParam)) {
                for (String file : hotspot.getVariables()) {
                    ModifiedFile modifiedFile = changeCommitStatMapParam.get(file);
                    if (Objects.nonNull(modifiedFile)) {
                        numberOfCommitChurn += modifiedFile.getChurn();
                    }
                }

                hotspotIndex.add(String.valueOf(numberOfCommitChurn));
                percentageList.add(StringFormatUtil.getDecimalString(numberOfCommitChurn / totalCommitChurn));

                if (!headerReady) {
                    header.add(HotspotKey.CHANGE_CHURN.getKey());
                    percentageHeader.add(HotspotKey.CHANGE_CHURN_PERCENT.getKey());
                }
            }

            // Ratio columns come after all count columns, matching how percentageHeader is
            // appended after header at the end.
            hotspotIndex.addAll(percentageList);
            hotspotIndexBody.add(hotspotIndex);
            headerReady = true;
        }

        // The percentage headers are joined only after the loop, because their number depends on
        // which maps were present while the first row was built.
        header.addAll(percentageHeader);

        hotspotIndexList.add(header);

        hotspotIndexList.addAll(hotspotIndexBody);


        return hotspotIndexList;
    }

    /**
     * Counts the hotspot's files that are keys in proneStat, returned as a double so the caller's
     * division is not integer division.
     */
    private double numberOfChangeProneFileInMatrix(DependencyMatrix<String> hotspot, Map<String, ModifiedFile> proneStat) {
        return hotspot.getVariables().stream().map(e -> {
            return proneStat.containsKey(e) ? 1 : 0;
        }).reduce(0, Integer::sum);
    }

    /**
     * Keeps only entries whose getKeys() collection has two or more elements. A null map gives an
     * empty result, which leaves both coverage figures at zero.
     */
    private Map<String, ModifiedFile> filterProne(Map<String, ModifiedFile> mapStat) {
        Map<String, ModifiedFile> proneMap = new HashMap<>();

        if (Objects.nonNull(mapStat)) {
            for (Map.Entry<String, ModifiedFile> entry : mapStat.entrySet()) {
                if (entry.getValue().getKeys().size() >= 2) {
                    proneMap.put(entry.getKey(), entry.getValue());
                }
            }

            return proneMap;
        }

        return proneMap;
    }

    /**
     * Counts the variables present as keys in the map. Duplicate names in the list are each
     * counted.
     */
    private int numberOfIntersections(List<String> variables, Map<String, ModifiedFile> mapStat) {
        if (Objects.nonNull(mapStat)) {
            return variables.stream().map(e -> {
                return mapStat.containsKey(e) ? 1 : 0;
            }).reduce(0, Integer::sum);
        }

        return 0;
    }

    /**
     * Returns {distinct revisions across all files, total churn} for the map, or {0, 0} for a null
     * map. These totals are the denominators of the ratio columns.
     */
    private double[] getStat(Map<String, ModifiedFile> map) {
        if (Objects.nonNull(map)) {
            Set<String> commits = new HashSet<>();
            double totalChurn = 0;

            for (ModifiedFile file : map.values()) {
                commits.addAll(file.getRevisions());
                totalChurn += file.getChurn();
            }

            return new double[] {commits.size(), totalChurn};
        }

        return new double[] {0, 0};
    }

    private List<Map.Entry<String, DependencyMatrix<String>>> readBinaryHotspots(Path path) {
        // The walk goes into subfolders; each hotspot matrix lives in a folder whose name is its
        // number, and that name becomes the row ID.
        try (final Stream<Path> pathStream = Files.walk(path)) {

            return pathStream.filter(Files::isRegularFile)
                    .filter(this::isBinaryDsm)
                    .sorted(Comparator.comparing(file -> mapToNumber(getParentFolderName(file))))
                    .map(file -> new AbstractMap.SimpleEntry<>(getParentFolderName(file), matrixFileService.load(file)))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_INPUT_FILE, e, "file", path.toString());
        }
    }

    private List<Map.Entry<String, DependencyMatrix<String>>> readJsonHotspots(Path path) {
        // The dependency-type table is loaded once and shared by every JSON hotspot read in this
        // call.
        Map<String, DependencyType> dependTypeMap = dependencyTypeFileService.loadDependencyType(DependencyTypeCode.DV8_DEPENDENCY);

        try (final Stream<Path> pathStream = Files.walk(path)) {
            return pathStream.filter(Files::isRegularFile)
                    .filter(this::isJsonDsm)
                    .sorted(Comparator.comparing(file -> mapToNumber(getParentFolderName(file))))
                    .map(file -> new AbstractMap.SimpleEntry<>(file.getParent().getFileName().toString(),
                            jsonImportService.loadDependencyMatrix(file, dependTypeMap))
                    ).collect(Collectors.toList());

        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_INPUT_FILE, e, "file", path.toString());
        } 
    }

    private String getParentFolderName(Path file) {
        return file.getParent().getFileName().toString();
    }

    /**
     * Parses the folder name as a base-10 integer; there is no fallback for other names.
     */
    private int mapToNumber(String folderName) {
        return Integer.parseInt(folderName);
    }

    private boolean isBinaryDsm(Path file) {
        // Only files with this suffix are read as binary hotspot matrices; any other file in the
        // folder is skipped.
        return file.toString().endsWith("-sdsm.dv8-dsm");
    }

    private boolean isJsonDsm(Path file) {
        // The JSON counterpart of the binary suffix filter, applied when the format is "json".
        return file.toString().endsWith("-sdsm.json");
    }

    /**
     * Loads both the input matrix and binary hotspots, so it is needed for every run.
     */
    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    /**
     * Used only when the hotspot format is "json".
     */
    public void setJsonImportService(DependencyMatrixJsonImportService jsonImportService) {
        this.jsonImportService = jsonImportService;
    }

    /**
     * Supplies the dependency types that the JSON import needs; it is not used for binary
     * hotspots.
     */
    public void setDependencyTypeFileService(DependencyTypeFileService dependencyTypeFileService) {
        this.dependencyTypeFileService = dependencyTypeFileService;
    }
}
