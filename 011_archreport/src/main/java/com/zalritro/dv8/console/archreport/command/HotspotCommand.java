package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs hotspot:hotspot on the change cost list, writing the seed and active hotspots that the
 * hotspot cost and ROI steps read.
 */
public class HotspotCommand extends AbstractReportCommand {

    public static final String HOTSPOT_COMMAND = "hotspot:hotspot";
    public static final String COMMAND_PREFIX = "hotspot.hotspot.";

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        if (isCommandValid(params)) {
            super.execute(shell, params);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommandValid(ArchReportParams params) {
        // The command requires the change cost file.
        return params.isIncludeChangeCostList() && params.isHotspotOn()
                && Files.exists(params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH));
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return HOTSPOT_COMMAND;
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
        options.add("-" + OPTION_OUTPUT_FOLDER);
        options.add(params.getOutputPath(ArchReportParams.HOTSPOT_FOLDER_PATH).toString());
        options.add("-changeCost");
        options.add(params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH).toString());
        if (params.containsKey(ArchReportParams.HOTSPOT_OUTPUT_FORMAT_KEY)) {
            options.add("-outputFormat");
            options.add(params.get(ArchReportParams.HOTSPOT_OUTPUT_FORMAT_KEY));
        }
        // The DSM is the positional argument: the merged DSM when merging ran, otherwise the
        // structure DSM.
        if (params.isIncludeMerge()) {
            options.add(params.getOutputPath(ArchReportParams.MERGED_DSM_PATH).toString());
        } else {
            options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        }
        return options;
    }
}
