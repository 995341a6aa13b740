/*
 * Builds the option list for the debt:arch-root-debt console command and runs it only when
 * arch-root analysis is enabled in the params. The options name the change-cost file when that
 * list is enabled and the file exists, the arch-root folder and index, and the output file. They
 * end with a bare DSM path: the merged DSM when merge is on, otherwise the structure DSM. After
 * the run, cleanup deletes the debt ROI and debt CSV files and turns any deletion I/O failure into
 * a FILE_READ_ERROR exception.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ArchRootDebtCommand extends AbstractReportCommand {
  public static final String ARCH_ROOT_DEBT_COMMAND = "debt:arch-root-debt";
  public static final String OPTION_ROOT_DIR = "rootDir";
  public static final String OPTION_ROOT_INDEX = "rootIndex";
  public static final String OPTION_CHANGE_COST = "changeCost";
  public static final String COMMAND_PREFIX = "archrootDebt.";
  public static final String OPTION_CSV = "csv";

  @Override
  public void execute(Shell shell, ArchReportParams params) throws IOException {
    // When arch-root analysis is off, nothing runs, so none of the options below are built.
    if (isCommandValid(params)) {
      super.execute(shell, params);
    }
  }

  @Override
  public String getCommandPrefix() {
    return COMMAND_PREFIX;
  }

  @Override
  public String getCommandName(ArchReportParams params) {
    return ARCH_ROOT_DEBT_COMMAND;
  }

  @Override
  public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
    List<String> options = super.getOptions(command, params);

    // Both the flag and the file on disk are needed. ChangeCostCommand.execute sets the flag, and
    // a copied change-cost folder sets it even when the file is absent, so the existence check
    // keeps a missing path out of the arguments.
    if (params.isIncludeChangeCostList()) {
      Path changeCostPath = params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH);
      if (Files.exists(changeCostPath)) {
        options.add("-" + OPTION_CHANGE_COST);
        options.add(changeCostPath.toString());
      }
    }

    // -csv is a bare switch with no value, unlike the option pairs around it.
    options.add("-" + OPTION_CSV);
    options.add("-" + OPTION_ROOT_DIR);
    options.add(params.getOutputPath(ArchReportParams.ARCH_ROOT_FOLDER_PATH).toString());
    options.add("-" + OPTION_ROOT_INDEX);
    options.add(params.getOutputPath(ArchReportParams.ARCH_ROOT_INDEX_FILE_PATH).toString());
    options.add("-outputFile");
    options.add(params.getOutputPath(ArchReportParams.ARCH_ROOT_DEBT_FILE_PATH).toString());

    // The DSM path is added last with no option name, so it stays a positional argument after all
    // named options.
    if (params.isIncludeMerge()) {
      options.add(params.getOutputPath(ArchReportParams.MERGED_DSM_PATH).toString());
    } else {
      options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
    }

    return options;
  }

  @Override
  public boolean isCommandValid(ArchReportParams params) {
    return params.isIncludeArchRoot();
  }

  @Override
  public void cleanup(ArchReportParams params) {
    // deleteIfExists treats an absent file as done, so cleanup can run even when the command never
    // produced these files.
    Path debtRoiFilePath = params.getOutputPath(ArchReportParams.ARCH_ROOT_DEBT_ROI_FILE_PATH);
    Path debtCsvFilePath = params.getOutputPath(ArchReportParams.ARCH_ROOT_DEBT_CSV_FILE_PATH);
    try {
      Files.deleteIfExists(debtRoiFilePath);
      Files.deleteIfExists(debtCsvFilePath);
    } catch (IOException ex) {
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
    }
  }
}
