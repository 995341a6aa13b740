/*
 * Runs the dr-hier command only when clustering is on. The options add -recursive when recursive
 * clustering is enabled, the DRH clustering file as -outputFile, and the structure DSM as the last
 * positional argument. That clustering file is the input ExportDrhClusterCommand passes to its
 * export.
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
 * dr-hier    Calculate the dr hierarchy
 *
 */
public class DrhClusterCommand extends AbstractReportCommand{
	public static final String DR_HIER_COMMAND="dr-hier:dr-hier";
	public static final String COMMAND_PREFIX = "drh.";
	public static final String RECURSIVE_OPTION="recursive";
	@Override
	public String getCommandPrefix() {
		return COMMAND_PREFIX;
	}
	@Override
	public void execute(Shell shell, ArchReportParams params) throws IOException {
		if(isCommandValid(params)) {
			super.execute(shell, params);
		}
	}
	@Override
	public String getCommandName(ArchReportParams params) {
		return DR_HIER_COMMAND;
	}
	@Override
	public boolean isCommandValid(ArchReportParams params) {
		// Validity depends only on the clustering flag; no other param or file is checked.
		return params.isClusteringOn();
	}
	@Override
	public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
		List<String> options=super.getOptions(command, params);
		// -recursive is added before -outputFile so the positional DSM path stays last.
		if(params.isClusteringRecursiveOn()) {
			options.add("-recursive");
		}
		options.add("-outputFile");
		options.add(params.getOutputPath(ArchReportParams.DRH_CLUSTERING_PATH).toString());
		options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
		return options;
	}

}
