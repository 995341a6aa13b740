/*
 * Computes propagation cost for a dependency matrix from the console. execute loads the matrix
 * from the input path and passes it straight to the propagation cost service, with no clustering
 * step. The three returned values are saved as a JSON result when the outputFile option is given,
 * or printed through the console otherwise. The service, matrix loader and JSON exporter are set
 * through setters and must be present before execute.
 */
package com.zalritro.dv8.console.metrics;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.core.JsonExportService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.metrics.model.PropagationCostResult;
import com.zalritro.dv8.metrics.service.PropagationCostService;
import com.zalritro.dv8.util.StringFormatUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DV8 command line commands for quality evaluation of Propagation Cost (PC).
 * 
 */
public class PropagationCostCommand extends AbstractSimpleConsoleCommand {

	private static final Logger logger = LogManager.getLogger(PropagationCostCommand.class);
	
	private PropagationCostService service;
	
	private DependencyMatrixFileService matrixFileService;

	private JsonExportService jsonExportService;
	

	/**
	 * Sets the propagation cost service bean.
	 * 
	 * @param service
	 * 		A <code>PropagationCostService</code> bean.
	 */
	public void setService(PropagationCostService service) {
		this.service = service;
	}
	
	@Override
	public String getName() {
		return "metrics:propagation-cost";
	}

	@Override
	public String getSimpleName() {
		return "propagation-cost";
	}

	@Override
	public void execute(Console console, CommandLine args) {
		if (invalidArgList(console, args)) {
			return;
		}
		
		// Only the left, input path is used; JSON output goes to the outputFile option value.
		final Pair<Path, Path> entry = getIOPathsPair(args);
		final Path inputPath = entry.getLeft();
		
		final DependencyMatrix<String> matrix = matrixFileService.load(inputPath);
		// By how they are used below, values[0] and values[1] are percentages and values[2] is the
		// isolated-item count.
		final double[] values =  service.compute(matrix);

		try {
			if (args.hasOption("outputFile")) {
				final PropagationCostResult result = new PropagationCostResult(
						StringFormatUtil.getPercentageString(values[0]) + "%", StringFormatUtil.getPercentageString(values[1]) + "%",
						StringFormatUtil.getIntegerString(values[2]));
				jsonExportService.saveWithExtension(result, Paths.get(args.getOptionValue("outputFile")));
			} else {
				// The cast truncates, so 2.0 becomes 2; the matrix size and this count are passed
				// as arguments to the general text template.
				int countOfIsolatedItems = (int) values[2];
				console.println(resources.getString("output.general.text"),matrix.getSize(), countOfIsolatedItems);
				
				console.println(resources.getString("output.pc.text"), StringFormatUtil.getPercentageString(values[0]));
				// The isolated-item percentage is printed only when at least one isolated item
				// exists.
				if (countOfIsolatedItems > 0) {
					console.println(resources.getString("output.pc.isolated.text"), StringFormatUtil.getPercentageString(values[1]));
				}
				console.flush();
			}
		} catch (IOException ex) {
			logger.warn("Unable to output propagation cost", ex);
			// Output failures use the same error code as the other metric commands.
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
