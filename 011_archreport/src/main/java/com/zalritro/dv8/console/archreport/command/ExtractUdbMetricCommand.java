/*
 * Runs the Understand metric extraction when the source type is Understand and a database path is
 * set, and otherwise does nothing. execute and getOptions derive the metrics file path the same
 * way: the depends output folder plus the metrics file name. So the existence check after the run
 * looks at the very file the command was told to write. Only a file that exists afterwards is
 * published under CODE_METRIC_FILE for later steps.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.project.ProjectSourceType;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Runs understand:extract-metric on the Understand database given as dependencyFilePath, and
 * records the metrics file as sourceCodeMetricPath. It does nothing for other source types.
 */
public class ExtractUdbMetricCommand extends AbstractReportCommand {

    public static final String COMMAND_PREFIX = "understand.metric.";

    public static final String UNDERSTAND_METRIC_COMMAND = "understand:extract-metric";

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        if (isCommandValid(params)) {
            Path metricFilePath = getMetricFilePath(params);
            // The metrics script writes into an existing folder only.
            FilePathUtils.ensureParentPathExist(metricFilePath);
            super.execute(shell, params);
            // The file is checked instead of trusting the run. A run that writes no file leaves
            // CODE_METRIC_FILE unset, or keeps any value set earlier.
            if (Files.exists(metricFilePath)) {
                params.put(ArchReportParams.CODE_METRIC_FILE, metricFilePath.toString());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommandValid(ArchReportParams params) {
        // Only the Understand source type qualifies, compared without case. A database path must
        // also be present.
        return ProjectSourceType.UNDERSTAND.equalsIgnoreCase(params.get(ArchReportParams.PROJECT_SOURCE_TYPE_KEY))
                && params.containsKey(ArchReportParams.PROJECT_DEPENDS_PATH_KEY);
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return UNDERSTAND_METRIC_COMMAND;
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
        options.add("-" + OPTION_OUTPUT_FILE);
        // The output file comes first. The database path follows as the last argument, resolved
        // against the input folder.
        options.add(getMetricFilePath(params).toString());
        // The Understand database is the positional argument.
        options.add(params.getInputPath(Paths.get(params.get(ArchReportParams.PROJECT_DEPENDS_PATH_KEY))).toString());
        return options;
    }

    /**
     * The depends output folder is resolved under the output path, and the metrics file name is
     * then resolved inside it.
     */
    private Path getMetricFilePath(ArchReportParams params) {
        return params.getOutputPath(Paths.get(ArchReportParams.DEPENDS_OUTPUT_PATH))
                .resolve(ArchReportParams.METRICS_FILE_NAME);
    }

    /** {@inheritDoc} */
    @Override
    public boolean needExtendedConfig(ArchReportParams params) {
        // The extended config comes from the dependency key, the same key the depends metric step
        // reads.
        return params.containsKey(ArchReportParams.DEPENDENCY_EXTENDED_CONFIG_KEY);
    }

    /** {@inheritDoc} */
    @Override
    public String getExtendedConfigPath(ArchReportParams params) {
        return params.get(ArchReportParams.DEPENDENCY_EXTENDED_CONFIG_KEY);
    }
}
