/*
 * Runs a console command that loads a dependency matrix, optionally derives bug and change
 * measures for the matrix files from a change-cost CSV, computes root debt spaces and writes them
 * to an Excel workbook, with an option to also write two CSV files. execute builds shared
 * accumulators (config totals, listTypes, the header builder and the per-measure maps). The parser
 * fills them, the calculator service reads the measure maps, and RootDebtExcel reads config,
 * listTypes and the builder, so the parser calls must run before both. The two services arrive
 * through setters and must be set before execute runs.
 */
package com.zalritro.dv8.console.debtexport;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.console.debtexport.content.ChangeCostParser;
import com.zalritro.dv8.console.debtexport.root.RootDebtExcel;
import com.zalritro.dv8.console.debtexport.root.RootDebtSpace;
import com.zalritro.dv8.console.debtexport.root.RootDebtSpaceCalculatorService;
import com.zalritro.dv8.console.debtexport.root.RootListType;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.opencsv.CSVWriter;

import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class RootDebtExportCommand extends AbstractSimpleConsoleCommand {

  private static final Logger logger = LogManager.getLogger(RootDebtExportCommand.class);

  /**
   * Header of the facts table; each processed measure appends its own header after it, so the
   * column order follows the order of the parser calls.
   */
  private static final String TITLE_FACTS = "Id,Leading File,DRSpace Size,Norm Size";
  public static final String ROOT_DEBT_SUMMARY_CSV = "root-debt-summary.csv";
  public static final String ROOT_DEBT_ROI_CSV = "root-debt-roi.csv";

  private DependencyMatrixFileService matrixFileService;

  private RootDebtSpaceCalculatorService rootDebtSpaceCalculatorService;

  @Override
  public String getName() {
    return "debt:arch-root-debt";
  }

  @Override
  public String getSimpleName() {
    return "arch-root-debt";
  }

  @Override
  public void execute(final Console console, final CommandLine args) {
    if (invalidArgList(console, args)) {
      return;
    }

    Pair<Path, Path> entry = getIOPathsPair(args);
    Path inputPath = entry.getLeft();
    Path outputPath = entry.getRight();

    // Outer keys are measure names and inner maps go from file to value or file to commit set;
    // without changeCost they stay empty when passed on.
    List<String> listTypes = new ArrayList<>();
    Map<String, Map<String, Double>> measureMaps = new HashMap<>();
    Map<String, Map<String, Set<String>>> measureSetMaps = new HashMap<>();

    TObjectDoubleMap<String> config = new TObjectDoubleHashMap<String>(); // store the matrix size and the total
    // value of each measure (bug-freq, bug-churn, change-freq, change-churn)
    StringBuilder builder = new StringBuilder();
    builder.append(TITLE_FACTS);

    Path rootDir = Paths.get(args.getOptionValue("rootDir"));
    Path indexPath = Paths.get(args.getOptionValue("rootIndex"));

    DependencyMatrix<String> matrix = matrixFileService.load(inputPath);

    // Holds the matrix file count under SIZE, while the parser stores each measure's total under
    // that measure's name in the same map.
    config.put("SIZE", matrix.getSize());

    if (args.hasOption("changeCost")) {
      Path changeCostPath = Paths.get(args.getOptionValue("changeCost"));
      ChangeCostParser parser = new ChangeCostParser(changeCostPath);
      // The bug measures are added only when some row has an IssueId, giving list types BF, BC,
      // CF, CC in that order; otherwise only CF and CC.
      if (parser.isIncludeTargetIssue()) {
        parser.processBugFreq(config, listTypes, builder, measureMaps, measureSetMaps, matrix, RootListType.BF);
        parser.processBugChurn(config, listTypes, builder, measureMaps, matrix, RootListType.BC); 
      }
      parser.processChangeFreq(config, listTypes, builder, measureMaps, measureSetMaps, matrix, RootListType.CF);
      parser.processChangeChurn(config, listTypes, builder, measureMaps, matrix, RootListType.CC);
    }

    List<RootDebtSpace> debtSpaces = rootDebtSpaceCalculatorService.process(rootDir, indexPath, measureMaps,
        measureSetMaps);

    RootDebtExcel rde = new RootDebtExcel();
    Workbook workbook = rde.process(config, listTypes, builder, debtSpaces);

    writeExcelSummary(workbook, outputPath);

    // Both CSV files go into the absolute parent directory of the Excel output: sheet1 becomes the
    // ROI CSV and sheet2 the summary CSV.
    if (args.hasOption("csv")) {
      Path parentPath = outputPath.toAbsolutePath().getParent();
      writeCsvSummary(workbook, parentPath.resolve(ROOT_DEBT_ROI_CSV), "sheet1");
      writeCsvSummary(workbook, parentPath.resolve(ROOT_DEBT_SUMMARY_CSV), "sheet2");
    }

  }

  private void writeCsvSummary(Workbook workbook, Path path, String sheetName) {

    DataFormatter formatter = new DataFormatter(Locale.ENGLISH);
    FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

    try (BufferedWriter writer = Files.newBufferedWriter(path)) {
      CSVWriter csvWriter = new CSVWriter(writer);

      Sheet sheet = workbook.getSheet(sheetName);
      // The column count comes from the sheet's first row and every row is written with exactly
      // that many values, so cells beyond it are dropped and absent cells come out empty.
      short maxNumberOfCells = sheet.getRow(sheet.getFirstRowNum()).getLastCellNum();

      for (Row row : sheet) {
        List<String> rowList = new ArrayList<>();
        for (int i = 0; i < maxNumberOfCells; i++) {
          Cell cell = row.getCell(i);
          if (Objects.nonNull(evaluator)) {
            // Replaces a formula with its computed value in the cell itself, so the CSV holds
            // results rather than formula text.
            cell = evaluator.evaluateInCell(cell);
          }
          rowList.add(formatter.formatCellValue(cell));
        }
        csvWriter.writeNext(rowList.toArray(new String[rowList.size()]));
      }
    } catch (IOException e) {
      // The path is passed under the file argument to fill the file placeholder in the error
      // message.
      logger.warn(String.format("Can not write to file %s", path));
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, e, ErrorCodeRegistry.FILE_ARG,
          path.toString());
    }
  }

  private void writeExcelSummary(Workbook workbook, Path outputPath) {
    // Try-with-resources closes both the workbook and the stream once the workbook has been
    // written.
    try (Workbook wb = workbook; FileOutputStream out = new FileOutputStream(outputPath.toFile())) {
      wb.write(out);
    } catch (IOException e) {
      logger.warn(String.format("Can not write to file %s", outputPath));
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, e, ErrorCodeRegistry.FILE_ARG,
          outputPath.toString());
    }

  }

  /**
   * Setter injection: execute calls load on this service with the input path.
   */
  public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
    this.matrixFileService = matrixFileService;
  }

  public void setRootDebtSpaceCalculatorService(RootDebtSpaceCalculatorService rootDebtSpaceCalculatorService) {
    this.rootDebtSpaceCalculatorService = rootDebtSpaceCalculatorService;
  }

}
