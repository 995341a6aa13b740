/*
 * Exports the history DSM when history is included and dsmOutputFormat is "xml" or "json",
 * ignoring case. getOptions names the output file by adding the lowercased format as an extension
 * to EXPORT_HISTORY_DSM_PATH, stores that name in params under the command prefix, then adds the
 * -outputFile option, -xml for xml, and the history DSM as the positional input.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.util.List;

public class ExportHistoryMatrixCommand extends AbstractReportCommand{
	public static final String EXPORT_MATRIX = "core:export-matrix";
	public static final String COMMAND_PREFIX = "dsm.exportMatrix.";
	public static final String XML_OPTION="-xml";
	@Override
	public String getCommandPrefix() {
		return COMMAND_PREFIX;
	}

	@Override
	public void execute(Shell shell, ArchReportParams params) throws IOException {
		if(isCommandValid(params)) {
			super.execute(shell,params);
		}
	}
	@Override
	public String getCommandName(ArchReportParams params) {
		return EXPORT_MATRIX;
	}
	@Override
	public boolean isCommandValid(ArchReportParams params) {
		//only issue DSM export and need history mode
		if(params.isIncludeHistory()
				&& params.containsKey("dsmOutputFormat")
				&& (params.get("dsmOutputFormat").equalsIgnoreCase("xml") 
						|| params.get("dsmOutputFormat").equalsIgnoreCase("json"))) {
			return true;
		}
		return false;
	}
	@Override
	public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
		// Defaults to "json" when the key is absent. "XML" becomes ".xml", which is added to the
		// end of the path string.
		String outputFormat=String.format(".%s",params.getOrDefault("dsmOutputFormat", "json").toLowerCase());
		// The output file is recorded under the command prefix and passed as -outputFile.
		params.put(getCommandPrefix()+"outputFile",
				params.getOutputPath(ArchReportParams.EXPORT_HISTORY_DSM_PATH).toString().concat(outputFormat));
		List<String>options=super.getOptions(command, params);
		options.add("-" + OPTION_OUTPUT_FILE);
		options.add(params.get(getCommandPrefix()+"outputFile"));
		// json output gets no flag; only xml adds -xml.
		if(params.containsKey("dsmOutputFormat")
				&&params.get("dsmOutputFormat").equalsIgnoreCase("xml")) {
			options.add(XML_OPTION);//it is an optional option
		}		
		// The positional history DSM input goes last, after every option.
		options.add(params.getOutputPath(ArchReportParams.HISTORY_DSM_PATH).toString());
		return options;
	}
}
