/*
 * Runs the arch-root shell command only when both the change-cost list and the archroot setting
 * are on. After a successful run it sets includeArchRoot in the params for later steps to read.
 * The options carry the change cost file, the arch-root output folder, optional frequency and
 * percentage values, and end with the merged or structure DSM path.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public class ArchRootCommand extends AbstractReportCommand {
    public static final String ARCH_ROOT_COMMAND = "arch-root:arch-root";

    public static final String OPTION_CHANGE_COST = "changeCost";

    public static final String COMMAND_PREFIX = "archroot.";
    public static final String ARCHROOT_FREQUENCY_KEY = "archrootFrequency";
    public static final String ARCHROOT_PERCENTAGE_KEY = "archrootPercentage";

    public static final String FREQUENCY_OPTION = "frequency";
    public static final String PERCENTAGE_OPTION = "percentage";

    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        // When invalid, nothing runs and includeArchRoot keeps its prior value. The flag is set
        // only after super.execute returns, so an IOException or INVALID_COMMAND leaves it unset.
        if (isCommandValid(params)) {
            super.execute(shell, params);
            params.setIncludeArchRoot(true);
        }
    }

    @Override
    public String getCommandName(ArchReportParams params) {
        return ARCH_ROOT_COMMAND;
    }

    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        final List<String> options = super.getOptions(command, params);

        // The change cost path is passed without checking that the file exists; isCommandValid
        // checks only the setting that enables it.
        final Path changeCostPath = params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH);

        options.add("-" + OPTION_CHANGE_COST);
        options.add(changeCostPath.toString());

        options.add("-" + OPTION_OUTPUT_FOLDER);
        options.add(params.getOutputPath(ArchReportParams.ARCH_ROOT_FOLDER_PATH).toString());

        // Each optional setting adds a flag and its raw value, or nothing when the key is absent.
        // For example, archrootFrequency=3 adds "-frequency", "3".
        if (params.containsKey(ARCHROOT_FREQUENCY_KEY)) {
            options.add("-" + FREQUENCY_OPTION);
            options.add(params.get(ARCHROOT_FREQUENCY_KEY));
        }

        if (params.containsKey(ARCHROOT_PERCENTAGE_KEY)) {
            options.add("-" + PERCENTAGE_OPTION);
            options.add(params.get(ARCHROOT_PERCENTAGE_KEY));
        }

        // The DSM path goes last, without a flag.
        if (params.isIncludeMerge()) {
            options.add(params.getOutputPath(ArchReportParams.MERGED_DSM_PATH).toString());
        } else {
            options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        }

        return options;
    }

    @Override
    public boolean isCommandValid(ArchReportParams params) {
        // Both settings must be on. For example, change cost on with archroot off returns false,
        // and execute then does nothing.
        if (params.isIncludeChangeCostList() && params.isArchrootOn()) {
            return true;
        }

        return false;
    }
}
