/*
 * Merges the history matrix with the structure matrix into one merged matrix, but only when
 * history is included. After the command runs, execute sets the merge flag that HotspotCostCommand
 * reads to choose the merged matrix over the structure matrix, so this step has to run before that
 * one.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.util.List;

/**
 * <p>
 * MergeDsmCommand class.
 * </p>
 *
 */
public class MergeDsmCommand extends AbstractReportCommand{

    public static final String CORE_MERGE_MATRIX_COMMAND = "core:merge-matrix";

    public static final String COMMAND_PREFIX = "merge.";

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        if(params.isIncludeHistory()) {
            super.execute(shell, params);
            // The flag is set only after the inherited execute returns normally; if it throws, the
            // flag keeps its earlier value.
            params.setIncludeMerge(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return CORE_MERGE_MATRIX_COMMAND;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        List<String> options = super.getOptions(command, params);
        options.add("-outputFile");
        options.add(params.getOutputPath(ArchReportParams.MERGED_DSM_PATH).toString());
        // Both input matrices are positional, with the history matrix before the structure matrix.
        options.add(params.getOutputPath(ArchReportParams.HISTORY_DSM_PATH).toString());
        options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        return options;
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }
}
