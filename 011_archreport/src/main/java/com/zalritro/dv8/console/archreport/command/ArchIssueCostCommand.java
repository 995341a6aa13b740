/*
 * Runs the arch-issue-cost shell command over the arch-issue output and the structure DSM, then
 * turns its cost summary CSV into the report's reportarchissue table. getOptions points the
 * command at its own output folder and requests CSV output. It also adds the arch-issue folder,
 * plus an optional dependency mapping, change cost file and cover values. report joins each cost
 * row, by its first column, with the second column of the arch-issue summary CSV. Paired columns
 * are formatted as "value (pair)". cleanup deletes the cost summary, so it must run after report.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.constant.ArchIssueKey;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ArchIssueCostCommand extends AbstractReportCommand {
    public static final String ARCH_ISSUE_COST_COMMAND = "debt:arch-issue-cost";

    public static final String OPTION_ARCH_ISSUE_FOLDER = "asDir";
    public static final String OPTION_ARCH_ISSUE_COST_CSV = "csv";
    public static final String OPTION_ARCH_ISSUE_CC = "changeCost";

    public static final String COMMAND_PREFIX = "issue.archissueCost.";

    public static final String REPORT_ARCHISSUE = "reportarchissue";
    public static final String DEPEND_PATH_OPTION = "dependPath";
    public static final String HAS_ANTIPATTERN = "hasantipattern";

    public static final String ARCHISSUE_COST_BUG_COVER_KEY = "archissueCostBugCover";
    public static final String BUG_COVER_OPTION = "bugCover";
    public static final String ARCHISSUE_COST_CHANGE_COVER_KEY = "archissueCostChangeCover";
    public static final String CHANGE_COVER_OPTION = "changeCover";

    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    @Override
    public String getCommandName(ArchReportParams params) {
        return ARCH_ISSUE_COST_COMMAND;
    }

    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        final List<String> options = super.getOptions(command, params);

        options.add("-" + OPTION_OUTPUT_FOLDER);
        options.add(params.getOutputPath(ArchReportParams.ARCH_ISSUE_COST_FOLDER_PATH).toString());
        // -csv is a bare flag with no value.
        options.add("-" + OPTION_ARCH_ISSUE_COST_CSV);

        if (params.containsKey("dependencyTypeMappingPath")) {
            options.add("-" + DEPEND_PATH_OPTION);
            // This path is resolved with getInputPath, unlike the others, which come from
            // getOutputPath.
            options.add(params.getInputPath(Paths.get(params.get("dependencyTypeMappingPath"))).toString());
        }

        options.add("-" + OPTION_ARCH_ISSUE_FOLDER);
        options.add(params.getOutputPath(ArchReportParams.ARCH_ISSUE_FOLDER_PATH).toString());

        // The change-cost file is passed only when the setting is on and the file already exists.
        // A missing file is skipped without error.
        if (params.isIncludeChangeCostList()) {
            final Path changeCostPath = params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH);
            if (Files.exists(changeCostPath)) {
                options.add("-" + OPTION_ARCH_ISSUE_CC);
                options.add(changeCostPath.toString());
            }
        }

        if (params.containsKey(ARCHISSUE_COST_BUG_COVER_KEY)) {
            options.add("-" + BUG_COVER_OPTION);
            options.add(params.get(ARCHISSUE_COST_BUG_COVER_KEY));
        }

        if (params.containsKey(ARCHISSUE_COST_CHANGE_COVER_KEY)) {
            options.add("-" + CHANGE_COVER_OPTION);
            options.add(params.get(ARCHISSUE_COST_CHANGE_COVER_KEY));
        }

        // Always the structure DSM, even when isIncludeMerge is set.
        options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());

        return options;
    }

    @Override
    @SneakyThrows
    public void report(ArchReport report, ArchReportParams params) {
        // Starting empty means that when the block below is skipped, report still sets an empty
        // reportarchissue table and leaves hasantipattern unset.
        List<List<String>> tableList = Collections.emptyList();

        if (isCommandValid(params)) {
            final Map<String, String> instancesMap = readInstancesMap(params);

            final Path archIssueCostSummaryFile = params.getOutputPath(ArchReportParams.ARCH_ISSUE_COST_SUMMARY_FILE_PATH);
            try (Reader reader = Files.newBufferedReader(archIssueCostSummaryFile)) {
                final CSVReaderBuilder builder = new CSVReaderBuilder(reader);
                final CSVReader csvReader = builder.build();

                // headerMap maps each ArchIssueKey string to its column index in this header, or
                // -1 when the header lacks it. For example, a header of Name,Size maps Size to 1.
                final List<String> headerList = Arrays.asList(csvReader.readNext());
                final Map<String, Integer> headerMap = Stream.of(ArchIssueKey.values())
                        .collect(Collectors.toMap(ArchIssueKey::getKey, key -> headerList.indexOf(key.getKey())));

                final List<String[]> list = csvReader.readAll();
                // keyMaps pairs a column key with a second key whose value is shown in parentheses
                // beside it. Its iteration order sets the order of every cell after the first two.
                final Map<ArchIssueKey, ArchIssueKey> keyMaps = ArchIssueKey.keyMaps();

                tableList = list.stream()
                        .map(csvRow -> generateRowText(headerMap, keyMaps, csvRow, instancesMap))
                        .collect(Collectors.toList());
            } catch (IOException ex) {
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
            }
        }

        // hasantipattern is set to "yes" only when at least one data row was read.
        if (tableList.size() > 0) {
            report.setHashValue(HAS_ANTIPATTERN, "yes");
        }
        report.setTableValue(REPORT_ARCHISSUE, tableList);
    }

    @SneakyThrows
    private Map<String, String> readInstancesMap(ArchReportParams params) {
        final Map<String, String> instancesMap;
        final Path archissueSummaryFile = params.getOutputPath(ArchReportParams.ARCH_ISSUE_SUMMARY_FILE_PATH);
        try (Reader reader = Files.newBufferedReader(archissueSummaryFile)) {
            final CSVReaderBuilder builder = new CSVReaderBuilder(reader);
            // Skips the header. The first column of each record becomes the key and the second the
            // value. Collectors.toMap throws IllegalStateException if a first-column value
            // repeats.
            final CSVReader csvReader = builder.withSkipLines(1).build();

            final List<String[]> list = csvReader.readAll();
            instancesMap = list.stream().collect(Collectors.toMap(row -> row[0], row -> row[1]));
        } catch (IOException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
        }

        return instancesMap;
    }

    @Override
    public void cleanup(ArchReportParams params) {
        final Path archIssueCostSummaryFile = params.getOutputPath(ArchReportParams.ARCH_ISSUE_COST_SUMMARY_FILE_PATH);
        try {
            // deleteIfExists means an absent summary file is not an error.
            Files.deleteIfExists(archIssueCostSummaryFile);
        } catch (IOException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
        }
    }

    private List<String> generateRowText(Map<String, Integer> headerMap,
                                         Map<ArchIssueKey, ArchIssueKey> keyMaps,
                                         String[] csvRow,
                                         Map<String, String> instancesMap) {
        final List<String> row = new ArrayList<>();
        // Each output row is built as: the issue key from csvRow[0], then its instancesMap value
        // or "" when the key is absent, then one cell per keyMaps entry.
        final String key = csvRow[0];

        row.add(key);
        row.add(instancesMap.containsKey(key) ? instancesMap.get(key) : "");

        keyMaps.keySet().stream().forEach(pair -> {
            // Both lookups find an entry because headerMap was built from every ArchIssueKey
            // value. A missing column arrives here as -1 and is handled by fillInText.
            final int index = headerMap.get(pair.getKey());
            final int pairIndex = headerMap.get(keyMaps.get(pair).getKey());
            row.add(fillInText(csvRow, index, pairIndex));
        });

        return row;
    }

    private String fillInText(String[] row, int index, int pairIndex) {
        final String text;
        // Example: for row ["A","12","3"], index 1 with pairIndex 2 gives "12 (3)", and pairIndex
        // -1 gives "12". An index of -1, or one past the end of the row, gives "-" through
        // getValue(null).
        if (index != -1 && index < row.length) {
            final StringBuilder cellStringBuilder = new StringBuilder(row[index]);
            if (pairIndex != -1 && pairIndex < row.length) {
                cellStringBuilder.append(new StringBuilder(" (")
                        .append(row[pairIndex]).append(")").toString());
            }
            text = cellStringBuilder.toString();
        } else {
            text = getValue(null);
        }
        return text;
    }
}
