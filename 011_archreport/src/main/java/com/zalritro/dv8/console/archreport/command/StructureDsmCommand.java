/*
 * Produces the structure matrix that the other report commands read, with the route chosen by
 * sourceType. A dsm source is copied straight to the structure matrix path and no command runs. An
 * understand source is first converted to JSON, and dependencyFilePath in the params is replaced
 * with that file before the inherited execute runs. Other types go straight to the inherited
 * execute. getCommandName maps sourceType to a converter command, and getOptions builds its
 * arguments from scratch rather than from super.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * StructureDsmCommand class.
 * </p>
 *
 */
public class StructureDsmCommand extends AbstractReportCommand{

    public static final String COMMAND_PREFIX = "dsm.";
    public static final String DEPEND_PATH_OPTION = "dependPath";

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {

        // "dsm" is matched ignoring case, while "understand" below and the cases in getCommandName
        // are case-sensitive.
        if("dsm".equalsIgnoreCase(params.get("sourceType"))
                && params.containsKey("dependencyFilePath")) {
            Path inputPath = params.getInputPath(Paths.get(params.get("dependencyFilePath")));
            Path outputPath = params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH);
            try {
                // Parent folders are created first so the copy does not fail on a fresh output
                // folder; any IOException, including a missing input file, is reported as
                // INVALID_DSM_FILE.
                FilePathUtils.ensureParentPathExist(outputPath);
                Files.copy(inputPath, outputPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_DSM_FILE, e);
            }
            // Returning here skips the inherited execute, so getCommandName never sees "dsm",
            // which would reach its default case and throw.
            return;
        }
        // An Understand database is first converted to a JSON matrix, which core:convert-matrix
        // then reads as the dependency file.
        if("understand".equals(params.get("sourceType")) && params.containsKey("dependencyFilePath")) {
            // The JSON file goes to depends-output/dependency.json under the output path, made
            // absolute.
            Path jsonPath = params.getOutputPath(Paths.get("depends-output")).resolve("dependency.json").toAbsolutePath();
            execute(shell, "understand:convert-matrix", new String[]{"-outputFile", jsonPath.toString(),
                    params.getInputPath(Paths.get(params.get("dependencyFilePath"))).toString()});
            // params is changed in place, so getOptions and any later reader of dependencyFilePath
            // get the JSON path instead of the original input.
            params.put("dependencyFilePath", jsonPath.toString());
        }
        super.execute(shell, params);
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {

        // A missing sourceType makes the switch throw NullPointerException; any unlisted value,
        // including "dsm", throws INVALID_SOURCE_TYPE.
        switch(params.get("sourceType")){
            case "minos":
                return "minos:convert-matrix";
            case "xml":
            case "code":
            case "json":
            case "understand":
                return "core:convert-matrix";
            case "cytoscape":
                return "cytoscape:convert-matrix";
            default:
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_SOURCE_TYPE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        // Starts from an empty list, so none of the inherited options are passed to the converter.
        List<String> options = new ArrayList<>();
        options.add("-outputFile");
        options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        if(params.containsKey("dependencyTypeMappingPath")){
            options.add("-" + DEPEND_PATH_OPTION);
            options.add(params.getInputPath(Paths.get(params.get("dependencyTypeMappingPath"))).toString());
        }
        if("xml".equalsIgnoreCase(params.get("sourceType"))){
            options.add("-xml");
        }
        // Without dependencyFilePath no command can run; INVALID_DSM_FILE is thrown here even
        // though the earlier options were already built.
        if(!params.containsKey("dependencyFilePath")){
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_DSM_FILE);
        }
        options.add(params.getInputPath(Paths.get(params.get("dependencyFilePath"))).toString());
        return options;
    }

    /** {@inheritDoc} */
    @Override
    public boolean needExtendedConfig(ArchReportParams params) {
        // The presence of the key alone decides; its value is not checked.
        return params.containsKey("dependencyExtendedConfig");
    }

    @Override
    public String getExtendedConfigPath(ArchReportParams params) {
        // Call this only when needExtendedConfig returned true. The path is relative to the output
        // folder, where runCommands resolves it.
        return params.get("dependencyExtendedConfig");
    }
}
