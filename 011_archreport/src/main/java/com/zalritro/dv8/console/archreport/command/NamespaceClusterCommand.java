/*
 * Runs namespace clustering on the structure matrix, writing the result to the namespace
 * clustering path, but only when clustering is enabled. isCommandValid is overridden so that
 * execute, and anything else that asks isCommandValid, uses the clustering flag as the gate.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.util.List;

/**
 * <p>
 * NamespaceClusterCommand class.
 * </p>
 *
 */
public class NamespaceClusterCommand extends AbstractReportCommand {

    public static final String NAMESPACE_CLUSTERING_COMMAND = "core:namespace-cluster";
    public static final String COMMAND_PREFIX = "namespace.";

    /** {@inheritDoc} */
    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        // optional command, only run when clustering is on
        if(isCommandValid(params)) {
            super.execute(shell, params);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommandValid(ArchReportParams params) {
        // Validity depends only on the clustering flag, not on whether the structure matrix
        // exists.
        return params.isClusteringOn();
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return NAMESPACE_CLUSTERING_COMMAND;
    }
    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        List<String> options = super.getOptions(command, params);
        options.add("-outputFile");
        options.add(params.getOutputPath(ArchReportParams.NAMESPACE_CLUSTERING_PATH).toString());
        // The structure matrix comes after the -outputFile pair as the positional input, so it
        // must have been produced earlier.
        options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        return options;
    }
}
