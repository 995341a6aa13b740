/*
 * Exports the structure DSM through core:export-matrix in the dsm output format. Then, independent
 * of that format, it makes sure a json copy exists at its own path whenever the hotspot output
 * format is json. Both runs take the structure DSM as the last argument.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Exports the structure DSM as xml or json. The hotspot ROI steps read the json export when
 * hotspotOutputFormat is json, so it is also written then.
 */
public class ExportStructureMatrixCommand extends AbstractReportCommand {
    public static final String EXPORT_MATRIX = "core:export-matrix";
    public static final String COMMAND_PREFIX = "dsm.exportStructureMatrix.";
    public static final String XML_OPTION = "-xml";
    public static final String JSON_FORMAT = "json";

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
        // This step runs even when the regular export was skipped as invalid. The exists check
        // means a json file already at this path is kept, not written again.
        Path jsonPath = params.getOutputPath(ArchReportParams.JSON_FORMAT_STRUCTURE_DSM_PATH);
        if (JSON_FORMAT.equalsIgnoreCase(params.get(ArchReportParams.HOTSPOT_OUTPUT_FORMAT_KEY))
                && !Files.exists(jsonPath)) {
            // This direct call passes only the output file and the DSM and skips getOptions, so no
            // base options are added. It leaves out -xml, just as getOptions does for json.
            execute(shell, getCommandName(params), new String[] {
                    "-" + OPTION_OUTPUT_FILE,
                    jsonPath.toString(),
                    params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString() });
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
        return params.containsKey(ArchReportParams.DSM_OUTPUT_FORMAT)
                && (params.get(ArchReportParams.DSM_OUTPUT_FORMAT).equalsIgnoreCase("xml")
                        || params.get(ArchReportParams.DSM_OUTPUT_FORMAT).equalsIgnoreCase(JSON_FORMAT));
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        String format = params.get(ArchReportParams.DSM_OUTPUT_FORMAT).toLowerCase();
        List<String> options = super.getOptions(command, params);
        options.add("-" + OPTION_OUTPUT_FILE);
        // The extension comes from the lower-cased format. For example, "Json" writes to the
        // export path plus ".json".
        options.add(params.getOutputPath(ArchReportParams.EXPORT_STRUCTURE_DSM_PATH) + "." + format);
        if ("xml".equals(format)) {
            options.add(XML_OPTION);
        }
        // The structure DSM is the positional argument, added after every flag.
        options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        return options;
    }
}
