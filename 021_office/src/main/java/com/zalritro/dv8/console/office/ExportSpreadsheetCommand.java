/*
 * Exports a dependency matrix to an Excel workbook as a console command. execute loads the matrix
 * from the input path, picks an optional clustering through getClustering, has the export service
 * build an XSSFWorkbook, and streams it to the output path. The collaborating services arrive
 * through setters and must be set before execute needs them.
 */
package com.zalritro.dv8.console.office;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringFileService;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.core.internal.NamespaceClusterService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyService;
import com.zalritro.dv8.drhier.service.RecursiveHierarchyServiceOptions;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.office.spreadsheet.ExportSpreadsheetService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import lombok.SneakyThrows;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportSpreadsheetCommand extends AbstractSimpleConsoleCommand {
	private static final Logger logger = LogManager.getLogger(ExportSpreadsheetCommand.class);
	private ExportSpreadsheetService service;
	private RecursiveHierarchyService recursiveService;
	private NamespaceClusterService namespaceService;
	private DependencyMatrixFileService matrixFileService;
	private ClusteringFileService clusterFileService;

	public void setService(ExportSpreadsheetService exportService) {
		this.service = exportService;
	}

	public void setRecursiveService(RecursiveHierarchyService recursiveService) {
		this.recursiveService = recursiveService;
	}

	public void setNamespaceService(NamespaceClusterService namespaceService) {
		this.namespaceService = namespaceService;
	}

	@Override
	public String getName() {
		return "office:export-spreadsheet";
	}

	@Override
	public String getSimpleName() {
		return "export-spreadsheet";
	}

	@Override
	@SneakyThrows
	public void execute(Console console, CommandLine args) {
		if (invalidArgList(console, args))
			return;

		Pair<Path, Path> entry = getIOPathsPair(args);
		Path inputPath = entry.getLeft();

		Path outputPath = entry.getRight();

		// The matrix is loaded before the output is opened, so a load that throws leaves any
		// existing output file untouched.
		DependencyMatrix<String> matrix = matrixFileService.load(inputPath);

		boolean detail = false;
		if (args.hasOption("detail"))
			detail = true;

		Clustering cls = getClustering(args, matrix);

		// CREATE with TRUNCATE_EXISTING makes a new file or empties an existing one; building the
		// workbook inside the try puts write failures under the same catch and closes the stream
		// either way.
		try (OutputStream out = Files.newOutputStream(outputPath, StandardOpenOption.WRITE, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING)) {
			XSSFWorkbook workbook = service.process(matrix, cls, detail, false);
			workbook.write(out);
		} catch (IOException ex) {
			logger.warn("Unable to save the spreadsheet", ex);
			// The "file" pair fills the ${file} placeholder of the default message.
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex, "file", outputPath.toString());
		}
	}

	/**
	 * Options are tried in order (cluster file, then drhier, then namespace), each only while no
	 * clustering exists yet; with both cluster and namespace set, the file wins unless its load
	 * returns null, and with none set the result is null.
	 */
	private Clustering getClustering(CommandLine args, DependencyMatrix<String> matrix) {
		Clustering cls = null;
		if (args.hasOption("cluster")) {
			String clusterName = args.getOptionValue("cluster").trim();
			cls = clusterFileService.load(Paths.get(clusterName));
		}

		if (cls == null && args.hasOption("drhier")) {
			RecursiveHierarchyServiceOptions opts = new RecursiveHierarchyServiceOptions();
			opts.setMergingConceptualModules(true);
			cls = recursiveService.compute(opts, matrix);
		}

		if (cls == null && args.hasOption("namespace"))
			cls = namespaceService.process(matrix, "/");
		return cls;
	}

	public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
		this.matrixFileService = matrixFileService;
	}

	public void setClusterFileService(ClusteringFileService clusterFileService) {
		this.clusterFileService = clusterFileService;
	}
}
