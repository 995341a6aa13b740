/*
 * Runs the depends parser on source code when params describe a code source with a path and a
 * language. After the run, if dependency.json exists in the depends-output folder, its absolute
 * path is stored in params as "dependencyFilePath" for later commands. getOptions starts from an
 * empty list instead of super.getOptions. The extended config hooks apply only when
 * "dependencyExtendedConfig" is present.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Integrate depends parser to scan the source code to create the dependency
 * file
 */
public class DependsParserCommand extends AbstractReportCommand {

	public static final String COMMAND_PREFIX = "depends.";

	public static final String DEPENDS_PARSER_COMMAND = "depends:parser";

	public static final String LANGUAGE_OPTION = "language";

	public static final String DETAIL_OPTION = "detail";

	@Override
	public void execute(Shell shell, ArchReportParams params) throws IOException {
		if (isCommandValid(params)) {
			super.execute(shell, params);
			// The key is set only when the file exists, so a run that produced no output leaves
			// "dependencyFilePath" unset.
			Path dependencyFilePath = getDependsOutputPath(params).resolve("dependency.json");
			if(Files.exists(dependencyFilePath)) {
				params.put("dependencyFilePath",
						getDependsOutputPath(params).resolve("dependency.json").toAbsolutePath().toString());
			}
		}
	}

	@Override
	public boolean isCommandValid(ArchReportParams params) {
		// All three keys are required, and sourceType is compared ignoring case, so "Code" also
		// qualifies.
		if (params.containsKey("sourceType")
				&& "code".equalsIgnoreCase(params.get("sourceType"))
				&& params.containsKey("sourceCodePath")
				&& params.containsKey("sourceCodeLanguage")) {
			return true;
		}
		return false;
	}

	@Override
	public String getCommandName(ArchReportParams params) {
		return DEPENDS_PARSER_COMMAND;
	}

	@Override
	public String getCommandPrefix() {
		return COMMAND_PREFIX;
	}

	@Override
	public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
		List<String> options = new ArrayList<>();
		options.add("-language");
		options.add(params.get("sourceCodeLanguage"));
		options.add("-inputFolder");
		options.add(params.getInputPath(Paths.get(params.get("sourceCodePath"))).toString());
		options.add("-outputFolder");
		options.add(getDependsOutputPath(params).toString());
		options.add("-projectName");
		// The project name matches the dependency.json file name that execute checks for.
		options.add("dependency");
		// -detail is a bare flag with no value.
		options.add("-detail");
		return options;
	}

	public Path getDependsOutputPath(ArchReportParams params) {
		// Both getOptions and execute call this method, so the folder passed to the command is the
		// same one searched for dependency.json.
		return params.getOutputPath(Paths.get("depends-output"));
	}

	@Override
	public boolean needExtendedConfig(ArchReportParams params) {
		return params.containsKey("dependencyExtendedConfig");
	}
	
	@Override
	public String getExtendedConfigPath(ArchReportParams params) {
		// The extended config copy is relative to the output folder; runCommands resolves it there.
		return params.get("dependencyExtendedConfig");
	}

}
