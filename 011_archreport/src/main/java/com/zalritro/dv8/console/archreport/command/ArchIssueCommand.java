/*
 * Builds the argument list for the arch-issue shell command from the report parameters, then loads
 * its file-stat CSV outputs into the report as tables. getOptions starts with the output folder,
 * adds a flag and value for each issue key that is configured, may add a file-stat flag, and ends
 * with one unflagged DSM path: merged or structure, depending on isIncludeMerge. report and
 * cleanup both work under the arch-issue output folder. cleanup deletes the top-level file-stat
 * CSV, so report must run first to read it.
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
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ArchIssueCommand extends AbstractReportCommand {
    public static final String OPTION_FILE_STAT = "fileStat";

    /**
     * Name looked up in the shell's command map by the inherited execute. If it is absent, the run
     * fails with INVALID_COMMAND.
     */
    public static final String ARCH_ISSUE_COMMAND = "arch-issue:arch-issue";
    public static final String COMMAND_PREFIX = "issue.archissue.";

    /**
     * Each ARCHISSUE_*_KEY names an entry in the report parameters. The matching *_OPTION below is
     * the shell flag name, without its dash, that addOptions emits for it.
     */
    public static final String ARCHISSUE_CROSSING_COCHANGE_KEY = "archissueCrossingCochange";
    public static final String CROSSING_COCHANGE_OPTION = "crossingCochange";
    public static final String ARCHISSUE_CROSSING_FAN_IN_KEY = "archissueCrossingFanIn";
    public static final String ARCHISSUE_CROSSING_FAN_OUT_KEY = "archissueCrossingFanOut";
    public static final String ARCHISSUE_UI_HISTORY_IMPACT_KEY = "archissueUiHistoryImpact";
    public static final String ARCHISSUE_MV_COCHANGE_KEY = "archissueMvCochange";
    public static final String ARCHISSUE_UI_STRUCT_IMPACT_KEY = "archissueUiStructImpact";
    public static final String ARCHISSUE_UI_COCHANGE_KEY = "archissueUiCochange";
    public static final String ARCHISSUE_CLIQUE_DEPENDS_KEY = "archissueCliqueDepends";
    public static final String ARCHISSUE_UIH_DEPENDS_KEY = "archissueUihDepends";
    public static final String ARCHISSUE_UIH_INHERITANCE_KEY = "archissueUihInheritance";
    public static final String ARCHISSUE_OUTPUT_FORMAT_KEY = "archissueOutputFormat";

    public static final String CROSSING_FAN_IN_OPTION = "crossingFanIn";
    public static final String CROSSING_FAN_OUT_OPTION = "crossingFanOut";
    public static final String UI_HISTORY_IMPACT_OPTION = "uiHistoryImpact";
    public static final String MV_COCHANGE_OPTION = "mvCochange";
    public static final String UI_STRUCT_IMPACT_OPTION = "uiStructImpact";
    public static final String UI_COCHANGE_OPTION = "uiCochange";
    public static final String CLIQUE_DEPENDS_OPTION = "cliqueDepends";
    public static final String UIH_DEPENDS_OPTION = "uihDepends";
    public static final String UIH_INHERITANCE_OPTION = "uihInheritance";
    public static final String OUTPUT_FORMAT_OPTION = "outputFormat";


    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    @Override
    public String getCommandName(ArchReportParams params) {
        return ARCH_ISSUE_COMMAND;
    }

    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        final List<String> options = super.getOptions(command, params);

        // Each flag and its value go in as two separate list entries.
        options.add("-" + OPTION_OUTPUT_FOLDER);
        options.add(params.getOutputPath(ArchReportParams.ARCH_ISSUE_FOLDER_PATH).toString());

        // Keys missing from params add nothing, so only configured settings reach the command. For
        // example, archissueCrossingFanIn=4 yields "-crossingFanIn", "4".
        addOptions(params, options, ARCHISSUE_CROSSING_COCHANGE_KEY, CROSSING_COCHANGE_OPTION);
        addOptions(params, options, ARCHISSUE_CROSSING_FAN_IN_KEY, CROSSING_FAN_IN_OPTION);
        addOptions(params, options, ARCHISSUE_CROSSING_FAN_OUT_KEY, CROSSING_FAN_OUT_OPTION);
        addOptions(params, options, ARCHISSUE_UI_HISTORY_IMPACT_KEY, UI_HISTORY_IMPACT_OPTION);
        addOptions(params, options, ARCHISSUE_MV_COCHANGE_KEY, MV_COCHANGE_OPTION);
        addOptions(params, options, ARCHISSUE_UI_STRUCT_IMPACT_KEY, UI_STRUCT_IMPACT_OPTION);
        addOptions(params, options, ARCHISSUE_UI_COCHANGE_KEY, UI_COCHANGE_OPTION);
        addOptions(params, options, ARCHISSUE_CLIQUE_DEPENDS_KEY, CLIQUE_DEPENDS_OPTION);
        addOptions(params, options, ARCHISSUE_UIH_DEPENDS_KEY, UIH_DEPENDS_OPTION);
        addOptions(params, options, ARCHISSUE_UIH_INHERITANCE_KEY, UIH_INHERITANCE_OPTION);
        addOptions(params, options, ARCHISSUE_OUTPUT_FORMAT_KEY, OUTPUT_FORMAT_OPTION);


        // -fileStat is a bare flag with no value. report reads the file-stat CSVs only when this
        // same setting is on.
        if (params.isFileStatOn()) {
            options.add("-" + OPTION_FILE_STAT);
        }

        // The DSM path is added last and without a flag, so it comes after every flag pair.
        if (params.isIncludeMerge()) {
            options.add(params.getOutputPath(ArchReportParams.MERGED_DSM_PATH).toString());
        } else {
            options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        }

        return options;
    }

    /**
     * Appends "-optionName" and the raw parameter value, or nothing when the key is absent. The
     * value is passed on exactly as stored.
     */
    public void addOptions(ArchReportParams params, List<String> options, String archissueKey, String optionName) {
        if (params.containsKey(archissueKey)) {
            options.add("-" + optionName);
            options.add(params.get(archissueKey));
        }
    }

    @Override
    public void report(ArchReport report, ArchReportParams params) {
        // Three CSVs are tried: the file stat at the top of the arch-issue folder, one in the
        // CROSSING_FOLDER subfolder and one in the UNSTABLE_INTERFACE_FOLDER subfolder. Each file
        // that exists becomes a table.
        if (params.isFileStatOn()) {
            reportFileStat(
                    report,
                    params.getOutputPath(ArchReportParams.ARCH_ISSUE_FOLDER_PATH)
                            .resolve(ArchIssueKey.FILE_STAT_NAME.getKey())
            );

            reportFileStat(
                    report,
                    params.getOutputPath(ArchReportParams.ARCH_ISSUE_FOLDER_PATH)
                            .resolve(ArchIssueKey.CROSSING_FOLDER.getKey())
                            .resolve(ArchIssueKey.CRS_NAME.getKey())
            );

            reportFileStat(
                    report,
                    params.getOutputPath(ArchReportParams.ARCH_ISSUE_FOLDER_PATH)
                            .resolve(ArchIssueKey.UNSTABLE_INTERFACE_FOLDER.getKey())
                            .resolve(ArchIssueKey.UIF_NAME.getKey())
            );
        }
    }

    @Override
    public void cleanup(ArchReportParams params) {
        // Only the top-level file-stat CSV is removed; the two subfolder CSVs that report reads
        // stay on disk. A failed delete is rethrown as FILE_READ_ERROR.
        final Path fileStat = params.getOutputPath(ArchReportParams.ARCH_ISSUE_FOLDER_PATH)
                .resolve(ArchIssueKey.FILE_STAT_NAME.getKey());
        try {
            Files.deleteIfExists(fileStat);
        } catch (IOException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
        }
    }

    @SneakyThrows
    private void reportFileStat(ArchReport report, Path path) {
        // A missing file is skipped silently, so a run that did not write this CSV leaves its
        // table unset.
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                final CSVReaderBuilder builder = new CSVReaderBuilder(reader);

                // withSkipLines(1) drops the header row. Each remaining record becomes one list of
                // cell strings, so a file with a header and two records gives a two-row table.
                final CSVReader csvReader = builder.withSkipLines(1).build();
                final List<List<String>> issues = csvReader.readAll().stream()
                        .map(Arrays::asList)
                        .collect(Collectors.toList());
                // The table key is the bare file name, without its folder.
                report.setTableValue(path.getFileName().toString(), issues);
            } catch (IOException ex) {
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
            }
        }
    }
}
