/*
 * Runs the propagation-cost metric command on the structure matrix. The inherited options are
 * followed by -outputFile with the propagation-cost output path, then the matrix path as the last
 * positional argument.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;

import java.util.List;

/**
 * <p>
 * PropagationCostCommand class.
 * </p>
 *
 */
public class PropagationCostCommand extends AbstractReportCommand {

    public static final String METRICS_PROPAGATION_COST_COMMAND = "metrics:propagation-cost";

    public static final String COMMAND_PREFIX = "metrics.propagationCost.";

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return METRICS_PROPAGATION_COST_COMMAND;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        List<String> options = super.getOptions(command, params);
        options.add("-outputFile");
        options.add(params.getOutputPath(ArchReportParams.PROPAGATION_COST_FILE_PATH).toString());
        // The structure matrix must already exist, so StructureDsmCommand has to run first.
        options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        return options;
    }
    /** {@inheritDoc} */
    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }
}
