/*
 * Runs the decoupling level metrics command, adding the decoupling level file as -outputFile and
 * the structure DSM as the final positional argument. cleanup removes the whole metrics folder
 * rather than only that file, and any deletion failure is raised as a FILE_READ_ERROR.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DecouplingLevelCommand extends AbstractReportCommand {
	public static final String METRICS_DECOUPLING_LEVEL_COMMAND = "metrics:decoupling-level";
	public static final String COMMAND_PREFIX = "metrics.decouplingLevel.";

	@Override
	public void execute(Shell shell, ArchReportParams params) throws IOException {
		super.execute(shell,params);
	}
	@Override
	public String getCommandName(ArchReportParams params) {
		return METRICS_DECOUPLING_LEVEL_COMMAND;
	}
	@Override
	public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
		List<String>options=super.getOptions(command, params);
		options.add("-outputFile");
		options.add(params.getOutputPath(ArchReportParams.DECOUPLING_LEVEL_FILE_PATH).toString());
		options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
		return options;
	}
	@Override
	public String getCommandPrefix() {
		return COMMAND_PREFIX;
	}
	@Override
	public void cleanup(ArchReportParams params) {
		try {
		// Deletes the folder recursively, so every file under the metrics folder is removed, not
		// only the decoupling level output.
		FileUtils.deleteDirectory(params.getOutputPath(ArchReportParams.METRICS_FOLDER_PATH).toFile());
		}catch(IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
		}
	}

}
