/*
 * Runs the architecture debt ROI command over the seed hotspot matrices, then moves its result
 * files to the paths the params assign them. execute runs only when hotspot analysis is on and the
 * seed hotspot folder exists. After the command, renameOutputIfExist moves each of the three known
 * output files out of the hotspot folder when present. getOptions points the command at the seed
 * folder as its matrix directory and at the hotspot folder for output. It adds the seed-file name
 * pattern, optional change-cost, format and csv flags, and ends with a structure matrix.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * <p>
 * SeedHotspotDebtRoiCommand class.
 * </p>
 *
 */
public class SeedHotspotDebtRoiCommand extends AbstractReportCommand {

    public static final String HOTSPOT_DEBT_ROI_COMMAND = "debt:arch-debt-roi";
    public static final String COMMAND_PREFIX = "seedHotspot.";
    public static final String OPTION_DSM_DIR = "dsmDir";
    public static final String OPTION_DSM_FORMAT = "dsmFormat";
    public static final String OPTION_DSM_PATTERN = "dsmPattern";
    public static final String OPTION_HOTSPOT_FORMAT= "hotspotOutputFormat";
    public static final String HOTSPOT_SDSM_PATTERN = ".*-sdsm\\..*";
    /**
     * File names that execute looks for in the hotspot folder after the command runs.
     */
    public static final String ROI_DEBT_EXCEL="arch-debt-roi.xlsx";
    public static final String ROI_DEBT_ROI_CSV="arch-debt-roi.csv";
    public static final String ROI_DEBT_SUMMARY_CSV="arch-debt-roi-summary.csv";

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        Path hotspotFolder = params.getOutputPath(ArchReportParams.SEED_HOTSPOT_FOLDER_PATH);
        if(params.isHotspotOn() && Files.exists(hotspotFolder)) {
            super.execute(shell, params);
            // The three moves run one after another; any file the command did not write is simply
            // skipped.
            renameOutputIfExist(params, ROI_DEBT_EXCEL, ArchReportParams.SEED_HOTSPOT_ROI_FILE_PATH);
            renameOutputIfExist(params, ROI_DEBT_ROI_CSV, ArchReportParams.SEED_HOTSPOT_ROI_CSV_PATH);
            renameOutputIfExist(params, ROI_DEBT_SUMMARY_CSV, ArchReportParams.SEED_HOTSPOT_ROI_SUMMARY_CSV_PATH);
        }

    }
    /**
     * Looks for originalName in the hotspot output folder, not the seed folder, and moves it to
     * the output path for targetPathInParams, replacing any file already there. Files.move throws
     * an IOException if the target's parent folder does not exist.
     */
    public void renameOutputIfExist(ArchReportParams params, String originalName, Path targetPathInParams) throws IOException{

        Path outputPath = params.getOutputPath(ArchReportParams.HOTSPOT_FOLDER_PATH);
        Path sourcePath = outputPath.resolve(originalName);
        if(Files.exists(sourcePath)) {
            Files.move(sourcePath, params.getOutputPath(targetPathInParams), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return HOTSPOT_DEBT_ROI_COMMAND;
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        List<String> options = super.getOptions(command, params);
        Path hotspotFolder = params.getOutputPath(ArchReportParams.SEED_HOTSPOT_FOLDER_PATH);
        options.add("-" + OPTION_DSM_DIR);
        options.add(hotspotFolder.toString());
        Path outputPath = params.getOutputPath(ArchReportParams.HOTSPOT_FOLDER_PATH);
        options.add("-outputFolder");
        options.add(outputPath.toString());
        // The hotspotOutputFormat parameter is forwarded under the -dsmFormat option name.
        if (params.containsKey(OPTION_HOTSPOT_FORMAT)) {
            options.add("-" + OPTION_DSM_FORMAT);
            options.add(params.get(OPTION_HOTSPOT_FORMAT));
        }
        options.add("-" + OPTION_DSM_PATTERN);
        // A regular expression matched against file names that picks the *-sdsm.* files as seed
        // matrices.
        options.add(HOTSPOT_SDSM_PATTERN);
        // -changeCost requires both the change-cost list flag and an existing change-cost file.
        if (params.isIncludeChangeCostList()) {
            Path changeCostPath = params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH);
            if (Files.exists(changeCostPath)) {
                options.add("-changeCost");
                options.add(changeCostPath.toString());
            }
        }
        // -csv is added only when hotspotDebtOutputFormat equals "csv", ignoring case.
        if (params.containsKey("hotspotDebtOutputFormat")
                && "csv".equalsIgnoreCase(params.get("hotspotDebtOutputFormat"))) {
            options.add("-csv");
        }
        // A json hotspot format switches the positional input to the JSON structure matrix; any
        // other or absent format uses the standard structure matrix.
        if (params.containsKey("hotspotOutputFormat") && params.get("hotspotOutputFormat").equalsIgnoreCase("json")) {
            options.add(params.getOutputPath(ArchReportParams.JSON_FORMAT_STRUCTURE_DSM_PATH).toString());
        } else {
            options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        }
        return options;
    }

}
