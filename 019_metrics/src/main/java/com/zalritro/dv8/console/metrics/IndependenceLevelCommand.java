/*
 * Computes the independence level for a dependency matrix from the console. execute loads the
 * matrix from the input path, builds a clustering with the recursive hierarchy service and hands
 * both to the independence-level service. The two resulting values are written as a JSON result
 * when the outputFile option is present, or printed as one line otherwise. All four services are
 * injected through setters and must be set before execute runs.
 */
package com.zalritro.dv8.console.metrics;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.core.JsonExportService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyServiceOptions;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.metrics.model.IndependenceLevelResult;
import com.zalritro.dv8.metrics.service.IndependenceLevelService;
import com.zalritro.dv8.util.StringFormatUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DV8 command line commands for quality evaluation of Independence Level (IL).
 * 
 */
public class IndependenceLevelCommand extends AbstractSimpleConsoleCommand {

	private static final Logger logger = LogManager.getLogger(IndependenceLevelCommand.class);
	
	private IndependenceLevelService service;
	
	private RecursiveHierarchyService hierarchyService;
	
	private DependencyMatrixFileService matrixFileService;
	
	private JsonExportService jsonExportService;
	
	/**
	 * Sets the Independence level service bean.
	 * 
	 * @param service
	 * 		an <code>IndependenceLevelService</code> bean.
	 */
	public void setService(IndependenceLevelService service) {
		this.service = service;
	}

	/**
	 * Sets the Recursive hierarchy service bean.
	 * 
	 * @param hierarchyService
	 * 		A <code>RecursiveHierarchyService</code> bean.
	 */
	public void setHierarchyService(RecursiveHierarchyService hierarchyService) {
		this.hierarchyService = hierarchyService;
	}

	@Override
	public String getName() {
		return "metrics:independence-level";
	}

	@Override
	public String getSimpleName() {
		return "independence-level";
	}

	@Override
	public void execute(Console console, CommandLine args) {
		// Returns before any file is read when the argument check fails.
		if (invalidArgList(console, args)) {
			return;
		}
		Pair<Path, Path> entry = getIOPathsPair(args);
		Path inputPath = entry.getLeft();

		final DependencyMatrix<String> matrix = matrixFileService.load(inputPath);
		final RecursiveHierarchyServiceOptions options = new RecursiveHierarchyServiceOptions();
		// Same hierarchy settings as the decoupling-level command: merged conceptual modules and a
		// recursion limit of 1.
		options.setMergingConceptualModules(true);
		options.setRecursionLimit(1);

		final Clustering cluster = hierarchyService.compute(options, matrix);
		// This array is read as two entries: values[0] is the percentage and values[1] the
		// isolated-item count.
		final double[] values = service.compute(matrix, cluster);

		try {
			// When outputFile is absent, the console path prints a fixed English line, with %.0f
			// showing an isolated count of 4.0 as 4.
			if (args.hasOption("outputFile")) {
				// A '%' is appended to the percentage string; unlike the decoupling-level result,
				// no matrix size is stored.
				final IndependenceLevelResult result = new IndependenceLevelResult(StringFormatUtil.getPercentageString(values[0]) + "%",
						StringFormatUtil.getIntegerString(values[1]));
				jsonExportService.saveWithExtension(result, Paths.get(args.getOptionValue("outputFile")));
			} else {
				// Formatted twice: here and again by the console, so "%%%%" ends up as a single "%"
				console.println(String.format("IL: %s%%%%. The number of isolated items: %.0f",
						StringFormatUtil.getPercentageString(values[0]), values[1]));
				console.flush();
			}
		} catch (IOException ex) {
			logger.warn("Unable to output independence level", ex);
			// The IOException is logged, then rethrown wrapped with the shared output-file error
			// code as an unchecked exception, since execute declares none.
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex);
		}
	}

	public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
		this.matrixFileService = matrixFileService;
	}


	public void setJsonExportService(JsonExportService jsonExportService) {
		this.jsonExportService = jsonExportService;
	}
}
