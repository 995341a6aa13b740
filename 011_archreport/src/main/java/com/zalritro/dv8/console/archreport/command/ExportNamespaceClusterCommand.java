package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.util.List;

/**
 * Exports the namespace clustering as xml or json (core:export-cluster).
 */
public class ExportNamespaceClusterCommand extends AbstractReportCommand {

    public static final String EXPORT_CLUSTER = "core:export-cluster";
    public static final String COMMAND_PREFIX = "namespace.clustering.";
    public static final String XML_OPTION = "-xml";

    /** {@inheritDoc} */
    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        if (isCommandValid(params)) {
            super.execute(shell, params);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return EXPORT_CLUSTER;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommandValid(ArchReportParams params) {
        // Same rule as the dr hierarchy export: only xml or json, in any case.
        return params.containsKey(ArchReportParams.CLUSTERING_OUTPUT_FORMAT)
                && (params.get(ArchReportParams.CLUSTERING_OUTPUT_FORMAT).equalsIgnoreCase("xml")
                        || params.get(ArchReportParams.CLUSTERING_OUTPUT_FORMAT).equalsIgnoreCase("json"));
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        List<String> options = super.getOptions(command, params);
        // The exporter appends the extension to this path.
        options.add("-" + OPTION_OUTPUT_FILE);
        options.add(params.getOutputPath(ArchReportParams.EXPORT_NAMESPACE_CLUSTERING_PATH).toString());
        if (params.get(ArchReportParams.CLUSTERING_OUTPUT_FORMAT).equalsIgnoreCase("xml")) {
            options.add(XML_OPTION);
        }
        // The namespace clustering is the positional argument.
        options.add(params.getOutputPath(ArchReportParams.NAMESPACE_CLUSTERING_PATH).toString());
        return options;
    }
}
