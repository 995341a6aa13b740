/*
 * Builds the core:export-matrix invocation for the merged DSM. execute runs it through the base
 * class only when isCommandValid holds. That needs the merge flag set in the params and a dsm
 * output format of xml or json, in any case. getOptions turns that format into both the file
 * extension and the xml flag.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.util.List;

/**
 * Exports the merged DSM as xml or json, only after the merge has run.
 */
public class ExportMergeMatrixCommand extends AbstractReportCommand {
    public static final String EXPORT_MATRIX = "core:export-matrix";
    public static final String COMMAND_PREFIX = "dsm.exportMergeMatrix.";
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
        return EXPORT_MATRIX;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommandValid(ArchReportParams params) {
        // The merge flag is tested first, and containsKey is tested before get. A step without a
        // merge, or without a format, is therefore invalid before any format value is compared.
        return params.isIncludeMerge()
                && params.containsKey(ArchReportParams.DSM_OUTPUT_FORMAT)
                && (params.get(ArchReportParams.DSM_OUTPUT_FORMAT).equalsIgnoreCase("xml")
                        || params.get(ArchReportParams.DSM_OUTPUT_FORMAT).equalsIgnoreCase("json"));
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        // Lower-casing lets mixed-case values that passed validation still match below. For
        // example, "XML" gives a path ending in ".xml" and adds -xml. A json format adds no format
        // flag.
        String format = params.get(ArchReportParams.DSM_OUTPUT_FORMAT).toLowerCase();
        List<String> options = super.getOptions(command, params);
        options.add("-" + OPTION_OUTPUT_FILE);
        options.add(params.getOutputPath(ArchReportParams.EXPORT_MERGED_DSM_PATH) + "." + format);
        if ("xml".equals(format)) {
            options.add(XML_OPTION);
        }
        // The merged DSM is the positional argument, added after every flag.
        options.add(params.getOutputPath(ArchReportParams.MERGED_DSM_PATH).toString());
        return options;
    }
}
