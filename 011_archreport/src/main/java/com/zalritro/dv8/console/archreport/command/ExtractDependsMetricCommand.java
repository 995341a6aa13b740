package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Runs depends:metric on the source code to get the lines of code of each file, and records the
 * metrics file as sourceCodeMetricPath.
 */
public class ExtractDependsMetricCommand extends AbstractReportCommand {

    public static final String COMMAND_PREFIX = "depends.metric.";

    public static final String DEPENDS_METRIC_COMMAND = "depends:metric";

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        // Runs for the same sources as the depends parser: code with both a path and a language.
        if (isCommandValid(params)) {
            super.execute(shell, params);
            Path metricFilePath = getDependsOutputPath(params).resolve(ArchReportParams.METRICS_FILE_NAME);
            // The key is set only when the metrics file was produced.
            if (Files.exists(metricFilePath)) {
                params.put(ArchReportParams.CODE_METRIC_FILE, metricFilePath.toString());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommandValid(ArchReportParams params) {
        return params.containsKey(ArchReportParams.PROJECT_SOURCE_TYPE_KEY)
                && "code".equalsIgnoreCase(params.get(ArchReportParams.PROJECT_SOURCE_TYPE_KEY))
                && params.containsKey(ArchReportParams.PROJECT_SOURCE_PATH_KEY)
                && params.containsKey(ArchReportParams.SOURCE_CODE_LANGUAGE_KEY);
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return DEPENDS_METRIC_COMMAND;
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        List<String> options = super.getOptions(command, params);
        options.add("-" + OPTION_INPUT_FOLDER);
        options.add(params.getInputPath(Paths.get(params.get(ArchReportParams.PROJECT_SOURCE_PATH_KEY))).toString());
        options.add("-" + OPTION_OUTPUT_FOLDER);
        options.add(getDependsOutputPath(params).toString());
        options.add("-projectName");
        options.add(ArchReportParams.DEPENDENCY_NAME);
        return options;
    }

    public Path getDependsOutputPath(ArchReportParams params) {
        return params.getOutputPath(Paths.get(ArchReportParams.DEPENDS_OUTPUT_PATH));
    }

    /** {@inheritDoc} */
    @Override
    public boolean needExtendedConfig(ArchReportParams params) {
        return params.containsKey(ArchReportParams.DEPENDENCY_EXTENDED_CONFIG_KEY);
    }

    /** {@inheritDoc} */
    @Override
    public String getExtendedConfigPath(ArchReportParams params) {
        // The config copy is relative to the output folder, and runCommands resolves it there.
        return params.get(ArchReportParams.DEPENDENCY_EXTENDED_CONFIG_KEY);
    }
}
