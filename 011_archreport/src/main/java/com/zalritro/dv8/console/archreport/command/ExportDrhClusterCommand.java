/*
 * Exports the DRH clustering file written by DrhClusterCommand, but only when
 * clusteringOutputFormat is "xml" or "json", ignoring case. getOptions stores the output path in
 * params under the command prefix before calling super.getOptions, then adds the -outputFile
 * option, -xml for the xml format, and the clustering file as the positional input.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.util.List;

/**
 * 
 * Integrate DV8 CLI
 * core:export-cluster    Exports the dr hierarchy clustering.
 *
 */
public class ExportDrhClusterCommand extends AbstractReportCommand {

	public static final String EXPORT_CLUSTER = "core:export-cluster";
	public static final String COMMAND_PREFIX = "dsm.clustering.";
	public static final String FORMAT = "dsm.clustering.format";
	public static final String XML_OPTION = "-xml";

	@Override
	public String getCommandPrefix() {
		return COMMAND_PREFIX;
	}

	@Override
	public void execute(Shell shell, ArchReportParams params) throws IOException {
		if (isCommandValid(params)) {
			super.execute(shell, params);
		}
	}

	@Override
	public String getCommandName(ArchReportParams params) {
		return EXPORT_CLUSTER;
	}

	@Override
	public boolean isCommandValid(ArchReportParams params) {
		// Any other format, or a missing key, skips the export.
		if (params.containsKey("clusteringOutputFormat")
				&& (params.get("clusteringOutputFormat").equalsIgnoreCase("xml")
						|| params.get("clusteringOutputFormat")
								.equalsIgnoreCase("json"))) {
			return true;
		}
		return false;
	}

	@Override
	public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
		// The output file is recorded under the command prefix and passed as -outputFile.
		params.put(getCommandPrefix() + "outputFile",params.getOutputPath(ArchReportParams.EXPORT_DRH_CLUSTERING_PATH).toString());
		List<String> options = super.getOptions(command, params);
		options.add("-" + OPTION_OUTPUT_FILE);
		options.add(params.get(getCommandPrefix() + "outputFile"));
		// -xml is chosen from the same key isCommandValid checks.
		if (params.get("clusteringOutputFormat").equalsIgnoreCase("xml")) {
			options.add(XML_OPTION);
		}
		//this one is a positional parameter
		options.add(params.getOutputPath(ArchReportParams.DRH_CLUSTERING_PATH).toString());
		return options;
	}

}
