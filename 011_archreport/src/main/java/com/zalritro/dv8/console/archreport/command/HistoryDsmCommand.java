/*
 * Converts revision history into the history DSM, picking one of three converter commands by the
 * history type. History is marked as included only when the DSM file exists after the run.
 * Validity needs a history type plus either a history log path or, for git only, a source path.
 * getOptions passes that log, or failing it the source folder, as the last argument. The optional
 * co-change limit and the start and stop bounds are forwarded only when set.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Builds the history DSM from the revision history. Once it is written, the params include
 * history, which the merge, the history export and the change cost steps wait for.
 */
public class HistoryDsmCommand extends AbstractReportCommand {

    public static final String COMMAND_PREFIX = "scm.history.";

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        if (isCommandValid(params)) {
            super.execute(shell, params);
            // The flag depends on the written file, not on the run. A conversion that writes no
            // DSM leaves history off for the merge and the later steps.
            if (Files.exists(params.getOutputPath(ArchReportParams.HISTORY_DSM_PATH))) {
                params.setIncludeHistory(true);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommandValid(ArchReportParams params) {
        // A history log is needed, except for git, which reads the repository at sourceCodePath.
        return params.containsKey(ArchReportParams.REVISION_HISTORY_TYPE)
                && (params.containsKey(ArchReportParams.REVISION_HISTORY_PATH)
                        || (ArchReportParams.GIT_TYPE.equals(params.get(ArchReportParams.REVISION_HISTORY_TYPE))
                                && params.containsKey(ArchReportParams.PROJECT_SOURCE_PATH_KEY)));
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        // Only git, gittxt and svntxt map to a command. For example, a type of "git" gives
        // scm:history:git:convert-matrix. Any other value, including the same name in a different
        // case, throws the invalid revision history type error.
        switch (params.get(ArchReportParams.REVISION_HISTORY_TYPE)) {
            case ArchReportParams.GIT_TYPE:
                return "scm:history:git:convert-matrix";
            case ArchReportParams.GITTXT_TYPE:
                return "scm:history:gittxt:convert-matrix";
            case ArchReportParams.SVNTXT_TYPE:
                return "scm:history:svn:convert-matrix";
            default:
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_REVISION_HISTORY_TYPE);
        }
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
        options.add(params.getOutputPath(ArchReportParams.HISTORY_DSM_PATH).toString());

        // Each optional pair is the flag name followed by the raw param value, passed on
        // unchecked. An absent key adds neither the flag nor a value.
        if (params.containsKey(ArchReportParams.SCM_LOG_MAX_COCHANGE_COUNT)) {
            options.add("-" + ArchReportParams.MAX_COCHANGE_COUNT);
            options.add(params.get(ArchReportParams.SCM_LOG_MAX_COCHANGE_COUNT));
        }
        if (params.containsKey(ArchReportParams.SCM_LOG_OPTION_START)) {
            options.add("-" + ArchReportParams.SCM_LOG_START);
            options.add(params.get(ArchReportParams.SCM_LOG_OPTION_START));
        }
        if (params.containsKey(ArchReportParams.SCM_LOG_OPTION_STOP)) {
            options.add("-" + ArchReportParams.SCM_LOG_STOP);
            options.add(params.get(ArchReportParams.SCM_LOG_OPTION_STOP));
        }
        options.add("-paramsOutputFile");
        options.add(params.getOutputPath(ArchReportParams.HISTORY_PARAMS_OUTPUT_PATH).toString());

        // The history is the positional argument, as in the change cost step: the copied log
        // (relative to the output folder) or else the repository at sourceCodePath.
        if (params.containsKey(ArchReportParams.REVISION_HISTORY_PATH)) {
            // A log path is resolved under the output folder, and the source path under the input
            // folder. When both keys are set, the log wins, even for git.
            options.add(params.getOutputPath(Paths.get(params.get(ArchReportParams.REVISION_HISTORY_PATH))).toString());
        } else {
            options.add(params.getInputPath(Paths.get(params.get(ArchReportParams.PROJECT_SOURCE_PATH_KEY))).toString());
        }
        return options;
    }

    /** {@inheritDoc} */
    @Override
    public boolean needExtendedConfig(ArchReportParams params) {
        // This step uses the revision history extended config key, unlike the metric steps, which
        // read the dependency key.
        return params.containsKey(ArchReportParams.REVISION_HISTORY_EXTENDED_CONFIG_KEY);
    }

    /** {@inheritDoc} */
    @Override
    public String getExtendedConfigPath(ArchReportParams params) {
        return params.get(ArchReportParams.REVISION_HISTORY_EXTENDED_CONFIG_KEY);
    }
}
