/*
 * Converts a UDB file's dependency data, writing to the output path given on the command line. The
 * whole conversion is handed to the file service. The command shares argument validation and input
 * and output path resolution with the base class, as the metric command does, and does nothing
 * after the service call.
 */
package com.zalritro.dv8.console.understand;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.understand.UdbFileService;

import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

@Licensed("dv8.understand")
public class ImportUdbMatrixCommand extends AbstractSimpleConsoleCommand {
	private UdbFileService udbFileService;

	@Override
	public String getName() {
		return "understand:convert-matrix";
	}

	@Override
	public String getSimpleName() {
		return "convert-matrix";
	}

	@Override
	public void execute(final Console console, final CommandLine args) {
		if (invalidArgList(console, args)) {
			return;
		}

		final Pair<Path, Path> inputOutputPathPair = getIOPathsPair(args);
		final Path udbFilePath = inputOutputPathPair.getLeft();
		final Path dependsOutputPath = inputOutputPathPair.getRight();

		// "detail" is forwarded as a flag, unlike extract-metric, which reads no options.
		udbFileService.parseDepends(udbFilePath, dependsOutputPath, args.hasOption("detail"), true);
	}

	/**
	 * Must be called before execute, or the parseDepends call has no service to run on.
	 */
	public void setUdbFileService(final UdbFileService udbFileService) {
		this.udbFileService = udbFileService;
	}
}
