/*
 * Runs the decoupling-level metric from the console. execute loads a dependency matrix from the
 * input path and clusters it with the recursive hierarchy service. It passes the matrix and the
 * clustering to the decoupling-level service. It then writes a JSON result to the outputFile path
 * or prints the figures. All four services come in through setters and are used in execute, so
 * each must be set first.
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
import com.zalritro.dv8.metrics.model.DecouplingLevelResult;
import com.zalritro.dv8.metrics.service.DecouplingLevelService;
import com.zalritro.dv8.util.StringFormatUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DV8 command line commands for quality evaluation of Decoupling Level (DL).
 * 
 */
public class DecouplingLevelCommand extends AbstractSimpleConsoleCommand {

	/**
	 * Used only to record an output failure before it is rethrown as a coded exception.
	 */
	private static final Logger logger = LogManager.getLogger(DecouplingLevelCommand.class);
	
	private DecouplingLevelService service;
	
	private RecursiveHierarchyService hierarchyService;
	
	private DependencyMatrixFileService matrixFileService;
	
	private JsonExportService jsonExportService;
	
	/**
	 * Sets the decoupling level service bean.
	 * 
	 * @param service
	 * 		A <code>DecouplingLevelService</code> bean.
	 */
	public void setService(DecouplingLevelService service) {
		this.service = service;
	}

	/**
	 * Sets the recursive hierarchy service service bean.
	 * 
	 * @param hierarchyService
	 * 		A <code>RecursiveHierarchyService</code> bean.
	 */
	public void setHierarchyService(RecursiveHierarchyService hierarchyService) {
		this.hierarchyService = hierarchyService;
	}
	
	@Override
	public String getName() {
		return "metrics:decoupling-level";
	}

	@Override
	public String getSimpleName() {
		return "decoupling-level";
	}

	@Override
	public void execute(Console console, CommandLine args) {
		
		// Stops on a failed argument check, before any matrix is loaded.
		if (invalidArgList(console, args)) {
			return;
		}
		
		// Only the left path, the input matrix, is read here; the output location comes from the
		// outputFile option instead.
		Pair<Path, Path> entry = getIOPathsPair(args);
		Path inputPath = entry.getLeft();
		
		final DependencyMatrix<String> matrix = matrixFileService.load(inputPath);
		final RecursiveHierarchyServiceOptions options = new RecursiveHierarchyServiceOptions();
		// The hierarchy is computed with conceptual modules merged and recursion capped at 1; the
		// independence-level command uses the same settings.
		options.setMergingConceptualModules(true);
		options.setRecursionLimit(1);
		
		final Clustering cluster = hierarchyService.compute(options, matrix);
		// The result array is read by index below: values[0] and values[1] as percentages and
		// values[2] as the count of isolated items.
		final double[] values = service.compute(matrix, cluster);
		
		 
		try {
			if (args.hasOption("outputFile")) {
				// A literal '%' is appended to each percentage string, and the matrix size is
				// stored as text next to the three metric values.
				final DecouplingLevelResult result = new DecouplingLevelResult(
						StringFormatUtil.getPercentageString(values[0]) + "%", StringFormatUtil.getPercentageString(values[1]) + "%", 
						StringFormatUtil.getIntegerString(values[2]), String.valueOf(matrix.getSize()));
				jsonExportService.saveWithExtension(result, Paths.get(args.getOptionValue("outputFile")));
			} else {
				// The cast truncates the double count, so 3.0 becomes 3; this int also decides
				// whether the isolated-item percentage line is printed.
				int countOfIsolatedItems = (int) values[2];
				console.println(String.format(resources.getString("output.general.text"),
						matrix.getSize(), countOfIsolatedItems));

				console.println(resources.getString("output.dl.text"), StringFormatUtil.getPercentageString(values[0]));
				if (countOfIsolatedItems > 0) {
					console.println(resources.getString("output.dl.isolated.text"), StringFormatUtil.getPercentageString(values[1]));
				}
				console.flush();
			}
		} catch (IOException ex) {
			logger.warn("Unable to output decoupling level", ex);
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
