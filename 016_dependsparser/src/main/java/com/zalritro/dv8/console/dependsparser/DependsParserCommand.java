/*
 * Console command that reads the language, input folder, project name, output folder and a detail
 * flag from the command line, then hands them to the depends parser service. The input folder must
 * exist and the output folder is created when missing; each check raises an error-code exception
 * before the service is called.
 */
package com.zalritro.dv8.console.dependsparser;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.dependsparser.DependsParserService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;

@Licensed("dv8.depends-parser")
public class DependsParserCommand extends AbstractSimpleConsoleCommand {

    private DependsParserService dependsParserService;

    public DependsParserCommand(DependsParserService dependsParserService) {
        this.dependsParserService = dependsParserService;
    }

    @Override
    public String getName() {
        return "depends:parser";
    }

    @Override
    public String getSimpleName() {
        return "depends-parser";
    }

    @Override
    public void execute(Console console, CommandLine commandLine) {
        String language = commandLine.getOptionValue("language");
        String inputFolder = commandLine.getOptionValue("inputFolder");
        String projectName = commandLine.getOptionValue("projectName");
        String outputFolder = commandLine.getOptionValue("outputFolder");
        // True only when the "detail" option is present; it takes no value.
        boolean detailed = commandLine.hasOption("detail");

        // Fails with a folder read error before any output folder is created.
        if (!Files.exists(Paths.get(inputFolder))) {
            throw DeviateExceptionBuilder.build(com.zalritro.dv8.dependsparser.ErrorCodeRegistry.FOLDER_READ_ERROR, ErrorCodeRegistry.FILE_ARG, inputFolder);
        }

        try {
            // Any IOException here is rethrown as a folder write error naming the output folder.
            FilePathUtils.ensurePathExist(Paths.get(outputFolder));
        } catch (IOException e) {
            throw DeviateExceptionBuilder.build(com.zalritro.dv8.dependsparser.ErrorCodeRegistry.FOLDER_WRITE_ERROR, e, ErrorCodeRegistry.FILE_ARG, outputFolder);
        }

        // The service gets the options unchanged and returns nothing here; its output goes under
        // outputFolder.
        dependsParserService.parseProject(language, inputFolder, outputFolder, projectName, detailed);
    }
}
