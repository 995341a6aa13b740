/*
 * Runs the depends metric parser on an input folder, then rewrites the CSV it produces so that
 * each data row's second column holds a name passed through the name-processing service. execute
 * checks the input folder, makes sure the output folder exists, asks the service for the CSV path,
 * reads the whole file into memory and writes it back to the same path. The name-processing
 * service comes from setNameProcessors, not the constructor, so it must be set before execute
 * meets any data row. Each folder or file failure is thrown as an exception built from an error
 * code.
 */
package com.zalritro.dv8.console.dependsparser;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.dependsparser.DependsMetricParserService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.naming.NameProcessingService;
import com.zalritro.dv8.util.FilePathUtils;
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
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;

@Licensed("dv8.depends-metric")
public class DependsMetricCommand extends AbstractSimpleConsoleCommand {

    private DependsMetricParserService dependsMetricParserService;

    /**
     * Set only through setNameProcessors; execute reads it once for every data row.
     */
    protected NameProcessingService nameProcessors;

    public DependsMetricCommand(DependsMetricParserService dependsMetricParserService) {
        this.dependsMetricParserService = dependsMetricParserService;
    }

    @Override
    public String getName() {
        return "depends:metric";
    }

    @Override
    public String getSimpleName() {
        return "depends-metric";
    }

    @Override
    public void execute(Console console, CommandLine commandLine) {
        String inputFolder = commandLine.getOptionValue("inputFolder");
        String projectName = commandLine.getOptionValue("projectName");
        String outputFolder = commandLine.getOptionValue("outputFolder");

        // Fails early with a folder read error, before any output folder is created or the parser
        // runs.
        if (!Files.exists(Paths.get(inputFolder))) {
            // The folder error codes come from the parser service's registry, while the argument
            // key comes from this package's registry.
            throw DeviateExceptionBuilder.build(com.zalritro.dv8.dependsparser.ErrorCodeRegistry.FOLDER_READ_ERROR, ErrorCodeRegistry.FILE_ARG, inputFolder);
        }

        try {
            FilePathUtils.ensurePathExist(Paths.get(outputFolder));
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(com.zalritro.dv8.dependsparser.ErrorCodeRegistry.FOLDER_WRITE_ERROR, e, ErrorCodeRegistry.FILE_ARG, outputFolder);
        }

        // The returned path is both read and later overwritten in place, so it must point to an
        // existing CSV file.
        Path csvPath = dependsMetricParserService.parseProject(inputFolder, outputFolder, projectName);

        String[] header;
        List<String[]> lines;
        // All rows are read into memory before writing, because opening the writer on the same
        // path truncates the file.
        try (Reader reader = Files.newBufferedReader(csvPath)) {
            RFC4180Parser parser = new RFC4180ParserBuilder().build();
            CSVReader csvReader = new CSVReaderBuilder(reader).withCSVParser(parser).build();
            // The header is read first, so readAll returns only data rows and the header is never
            // preprocessed.
            header = csvReader.readNext();
            // Index 1 is trimmed and then preprocessed, so a cell " a.b " reaches preProcess as
            // "a.b"; every other column is kept as read.
            lines = csvReader.readAll().stream()
                .map(l -> {
                    // preprocess names
                    l[1] = nameProcessors.preProcess(l[1].trim());
                    return l;
                })
                .collect(Collectors.toList());
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e, ErrorCodeRegistry.FILE_ARG, csvPath.toString());
        }

        // The default options of newBufferedWriter create or truncate the file, replacing the
        // original content.
        try (BufferedWriter writer = Files.newBufferedWriter(csvPath)) {
            // The writer uses opencsv's default separator and quoting, not the RFC 4180 parser
            // used for reading.
            CSVWriter w = new CSVWriter(writer);
            w.writeNext(header);
            lines.forEach(l -> w.writeNext(l));
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, e, ErrorCodeRegistry.FILE_ARG, csvPath.toString());
        }
    }

    /**
     * @param nameProcessors the nameProcessors to set
     */
    public void setNameProcessors(NameProcessingService nameProcessors) {
        this.nameProcessors = nameProcessors;
    }
}
