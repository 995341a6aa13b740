/*
 * Converts a Minos dependency matrix file into DV8's matrix format. execute checks the arguments,
 * takes the input and output paths, loads a dependency type map, has the import service read the
 * input with that map, and saves the result through the matrix file service. The three services
 * reach the command only through its setters, so each must be set before execute runs.
 */
package com.zalritro.dv8.console.minos;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyMatrixImportService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeCode;
import com.zalritro.dv8.matrix.DependencyTypeFileService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Command to convert Minos matrix file to DV8 format.
 * <p>
 * This is a {@link AbstractSimpleConsoleCommand}.
 *
 * @see AbstractSimpleConsoleCommand
 */
public class ImportDependencyMatrix extends AbstractSimpleConsoleCommand {

	private DependencyMatrixFileService matrixFileService;
	private DependencyTypeFileService dependencyTypeFileService;

	private DependencyMatrixImportService<String> service;

	@Override
	public String getName() {
		return "minos:convert-matrix";
	}

	@Override
	public String getSimpleName() {
		return "convert-matrix";
	}

	@Override
	public void execute(Console console, CommandLine args) {
		// When invalidArgList returns true the command stops here, before anything is read or
		// written.
		if (invalidArgList(console, args)) {
			return;
		}

		Pair<Path, Path> entry = getIOPathsPair(args);
		Path inputPath = entry.getLeft();
		Path outputPath = entry.getRight();

		Map<String, DependencyType> dependTypeMap;
		// The options are checked in order: a dependPath file wins over a named dependType, so a
		// dependType given together with dependPath is ignored, and the DV8_DEPENDENCY set is used
		// when neither is given.
		if (args.hasOption("dependPath")) {
			dependTypeMap = dependencyTypeFileService.loadDependencyType(Paths.get(args.getOptionValue("dependPath")));
		}
		else if (args.hasOption("dependType")) {
			dependTypeMap = dependencyTypeFileService.loadDependencyType(args.getOptionValue("dependType"));
		}
		else {
			dependTypeMap = dependencyTypeFileService.loadDependencyType(DependencyTypeCode.DV8_DEPENDENCY);
		}

		// The chosen type map goes to the import service together with the input path, so the
		// matrix is loaded with those dependency types.
		DependencyMatrix<String> matrix = service.loadDependencyMatrixWithCustomType(inputPath, dependTypeMap);

		// Saving comes only after the load returns, so a load that throws leaves no output behind.
		matrixFileService.saveWithExtension(matrix, outputPath);
	}



    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
		this.matrixFileService = matrixFileService;
	}

    public void setDependencyTypeFileService(DependencyTypeFileService dependencyTypeFileService) {
		this.dependencyTypeFileService = dependencyTypeFileService;
    }

    public void setService(DependencyMatrixImportService<String> service) {
		this.service = service;
    }
}
