/*
 * Reads a key=value params file named by the paramsFile option, turns it into a string map wrapped
 * in ArchReportParams, and passes that to the injected ArchReportService to run. Any IOException
 * while opening or reading the file is rethrown as a FILE_READ_ERROR exception, with the original
 * as its cause.
 */
package com.zalritro.dv8.console.archreport;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.license.LicenseEnforcementAspect;
import com.zalritro.dv8.license.Licensed;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;

/**
 * Command controller for arch-report command.
 */
@Licensed("dv8.archreport")
public class ArchReportCommand extends AbstractSimpleConsoleCommand {
    private ArchReportService archReportService;

    public ArchReportCommand(ArchReportService archReportService) {
        this.archReportService = archReportService;
    }

    @Override
    public String getName() {
        return "arch-report:arch-report";
    }

    @Override
    public String getSimpleName() {
        return "arch-report";
    }

    @Override
    public void execute(Console console, CommandLine commandLine) {
        String paramsFilePath = commandLine.getOptionValue("paramsFile");

        // Only IOException is wrapped; other exceptions from building the params or from run pass
        // through unchanged, and the reader is closed in either case.
        try (Reader reader = Files.newBufferedReader(Paths.get(paramsFilePath))) {
            Map<String, String> paramsMap = getParamsMap(reader);
            ArchReportParams params = new ArchReportParams(paramsMap);
            archReportService.run(params);

        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e);
        }
    }

    /**
     * Get params map from reader.
     *
     * @param reader Reader for params file.
     * @return Map of params.
     */
    private Map<String, String> getParamsMap(Reader reader) throws IOException {
        Properties props = new Properties();
        props.load(reader);
        // Properties.load keeps the last value when a key repeats, so the keys are already unique
        // and toMap cannot meet a duplicate; for example the line runMetrics=off becomes the entry
        // runMetrics -> off.
        return props.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));
    }

}
