/*
 * Extracts metrics from a UDB file into a CSV through the file service, then rewrites that CSV in
 * place with the second column of each data row passed through the name-processing service. Input
 * and output paths come from the base class's argument handling. Both services must be injected
 * through the setters before execute runs. Read or write failures are rethrown as exceptions
 * carrying the matching error code and the CSV path.
 */
package com.zalritro.dv8.console.understand;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.naming.NameProcessingService;
import com.zalritro.dv8.understand.UdbFileService;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.RFC4180Parser;
import com.opencsv.RFC4180ParserBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

@Licensed("dv8.understand")
public class ExtractUdbMetricCommand extends AbstractSimpleConsoleCommand {
	private UdbFileService udbFileService;
	protected NameProcessingService nameProcessors;

	@Override
	public String getName() {
		return "understand:extract-metric";
	}

	@Override
	public String getSimpleName() {
		return "extract-metric";
	}

	@Override
	public void execute(final Console console, final CommandLine args) {
		if (invalidArgList(console, args)) {
			return;
		}

		final Pair<Path, Path> inputOutputPathPair = getIOPathsPair(args);
		final Path udbFilePath = inputOutputPathPair.getLeft();
		final Path metricsOutputPath = inputOutputPathPair.getRight();

		// The CSV path returned by the service, not the output path argument, is the file reread
		// and overwritten below.
		final Path metricsCsv = udbFileService.parseMetrics(udbFilePath, metricsOutputPath, false);

		final List<String[]> rows;
		final String[] headers;
		try (Reader reader = Files.newBufferedReader(metricsCsv)) {
			// RFC 4180 rules treat a doubled quote as the escape, not a backslash.
			final RFC4180Parser rfc4180Parser = new RFC4180ParserBuilder().build();
			final CSVReader csvReader = new CSVReaderBuilder(reader).withCSVParser(rfc4180Parser).build();
			// The header row is consumed first, so readAll yields only data rows, and the header
			// is written back unchanged.
			headers = csvReader.readNext();
			// Normalize the entity name in the second column of each row
			rows = csvReader.readAll().stream().map(row -> {
				// Rows are mutated in place, and each must have at least two columns for this
				// index to exist.
				row[1] = nameProcessors.preProcess(row[1]);
				return row;
			}).collect(Collectors.toList());
		} catch (final IOException e) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e, ErrorCodeRegistry.FILE_ARG,
					metricsCsv.toString());
		}

		// Opening the writer truncates metricsCsv, so all rows must already be read into memory
		// above; streaming them would lose data.
		try (BufferedWriter writer = Files.newBufferedWriter(metricsCsv)) {
			// writeNext without a quoting flag quotes every field, so the rewritten file's quoting
			// may differ from the input.
			final CSVWriter csvWriter = new CSVWriter(writer);
			csvWriter.writeNext(headers);
			for (final String[] row : rows) {
				csvWriter.writeNext(row);
			}
		} catch (final IOException e) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, e, ErrorCodeRegistry.FILE_ARG,
					metricsCsv.toString());
		}
	}

	/**
	 * The service that produces the metrics CSV and is used by execute.
	 */
	public void setUdbFileService(final UdbFileService udbFileService) {
		this.udbFileService = udbFileService;
	}

	/**
	 * Supplies the normalizer applied to the entity name column.
	 */
	public void setNameProcessors(final NameProcessingService nameProcessors) {
		this.nameProcessors = nameProcessors;
	}
}
