/*
 * Runs the "debt:arch-debt-roi" console command. It loads a dependency matrix in dsm or json form
 * from the input path. If a change-cost file is given, it feeds that file through ChangeCostParser
 * to fill shared accumulators. It then asks RoiDebtSpaceCalculatorService for debt spaces built
 * from the dsmDir directory. The spaces are sorted by ROI space size and rendered by RoiDebtExcel
 * into a workbook, written as xlsx and, with the csv option, as two CSV files taken from its
 * sheets. The four services arrive through setters and are used by execute without being created
 * here.
 */
package com.zalritro.dv8.console.debtexport;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.console.debtexport.content.ChangeCostParser;
import com.zalritro.dv8.console.debtexport.roi.RoiDebtExcel;
import com.zalritro.dv8.console.debtexport.roi.RoiDebtSpace;
import com.zalritro.dv8.console.debtexport.roi.RoiDebtSpaceCalculatorService;
import com.zalritro.dv8.console.debtexport.roi.RoiListType;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeCode;
import com.zalritro.dv8.matrix.DependencyTypeFileService;
import com.zalritro.dv8.matrix.internal.DependencyMatrixJsonImportService;
import com.zalritro.dv8.util.FilePathUtils;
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
import java.util.Collections;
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

public class ArchDebtRoiCommand extends AbstractSimpleConsoleCommand {

  private static final Logger logger = LogManager.getLogger(ArchDebtRoiCommand.class);

  /**
   * Header text that starts the builder handed to the parser and to RoiDebtExcel.
   */
  private static final String TITLE_FACTS = "Id,FileCount,Norm FileCount";

  public static final String ROI_DEBT_SUMMARY_CSV = "arch-debt-roi-summary.csv";
  public static final String ROI_DEBT_ROI_CSV = "arch-debt-roi.csv";
  public static final String ROI_DEBT_EXCEL = "arch-debt-roi.xlsx";

  private DependencyMatrixFileService matrixFileService;

  private DependencyMatrixJsonImportService jsonMatrixImportService;

  private RoiDebtSpaceCalculatorService roiDebtSpaceCalculatorService;

  private DependencyTypeFileService dependencyTypeFileService;

  @Override
  public String getName() {
    return "debt:arch-debt-roi";
  }

  @Override
  public String getSimpleName() {
    return "arch-debt-roi";
  }

  @Override
  public void execute(Console console, CommandLine args) {
    if (invalidArgList(console, args)) {
      return; // invalid usage;
    }

    Pair<Path, Path> entry = getIOPathsPair(args);
    Path inputPath = entry.getLeft();
    Path outputPath = entry.getRight();


    // These accumulators are shared by reference. The parser calls fill them, then the calculator
    // and RoiDebtExcel read them, so the same instances must reach every call.
    List<String> listTypes = new ArrayList<>();
    Map<String, Map<String, Double>> measureMaps = new HashMap<>();
    Map<String, Map<String, Set<String>>> measureSetMaps = new HashMap<>();
    TObjectDoubleMap<String> config = new TObjectDoubleHashMap<>();
    StringBuilder builder = new StringBuilder();
    builder.append(TITLE_FACTS);
    Path dsmDirPath = null;
    if (args.hasOption("dsmDir")) {
      dsmDirPath = Paths.get(args.getOptionValue("dsmDir"));
      // process
      String dsmFormat = "dsm";
      if (args.hasOption("dsmFormat")) {
        // The format is lowercased. Any value other than dsm or json prints a warning and returns
        // without writing output.
        dsmFormat = args.getOptionValue("dsmFormat").toLowerCase();
        if(!dsmFormat.equalsIgnoreCase("dsm")
            && !dsmFormat.equalsIgnoreCase("json")) {
          console.println(resources.getString("invalid.dsm.format.warning"));
          return;
        }
      }      
      // Null when the option is absent, and passed through as is.
      String dsmPattern = args.getOptionValue("dsmPattern");
      // readMatrix can return null only for an unknown format, which the check above already
      // rejects.
      DependencyMatrix<String> matrix = readMatrix(inputPath, dsmFormat);
      // Records the matrix size under SIZE; a 120-file matrix stores 120.0.
      config.put("SIZE", matrix.getSize());

      if (args.hasOption("changeCost")) {
        Path changeCostPath = Paths.get(args.getOptionValue("changeCost"));
        ChangeCostParser parser = new ChangeCostParser(changeCostPath);
        // Bug frequency and churn are computed only when the change-cost file includes target
        // issues. Change frequency and churn are always computed. The calls run in the order BF,
        // BC, CF, CC.
        if (parser.isIncludeTargetIssue()) {
          parser.processBugFreq(config, listTypes, builder, measureMaps, measureSetMaps, matrix,
              RoiListType.BF);
          parser.processBugChurn(config, listTypes, builder, measureMaps, matrix, RoiListType.BC);
        }
        parser.processChangeFreq(config, listTypes, builder, measureMaps, measureSetMaps, matrix,
            RoiListType.CF);
        parser.processChangeChurn(config, listTypes, builder, measureMaps, matrix, RoiListType.CC);
      }
      // Without changeCost the measure maps reach the calculator empty.
      List<RoiDebtSpace> debtSpaces =
          roiDebtSpaceCalculatorService.process(dsmDirPath, measureMaps, measureSetMaps, dsmFormat, dsmPattern);
      // Sorts ascending by ROI space size, so spaces of size 3.0 and 1.5 end up ordered 1.5, 3.0.
      Collections.sort(debtSpaces,
          (RoiDebtSpace aid1, RoiDebtSpace aid2) -> new Double(aid1.getRoiSpaceSize())
              .compareTo(aid2.getRoiSpaceSize()));

      RoiDebtExcel rde = new RoiDebtExcel();
      Workbook workbook = rde.process(config, listTypes, builder, debtSpaces);
      writeExcelSummary(workbook, outputPath.resolve(ROI_DEBT_EXCEL));

      if (args.hasOption("csv")) {
        // sheet1 is exported as the ROI CSV and sheet2 as the summary CSV; each becomes its own
        // file.
        writeCsvSummary(workbook, outputPath.resolve(ROI_DEBT_ROI_CSV),"sheet1");
        writeCsvSummary(workbook, outputPath.resolve(ROI_DEBT_SUMMARY_CSV),"sheet2");
      }

    } else {
    	logger.warn("Missing the dsm directory !");
    	throw DeviateExceptionBuilder.build(ErrorCodeRegistry.MISSING_DSM_DIRECTORY);      
    }
  }

  /**
   * The dsm format loads the matrix directly. The json format first loads the default DV8
   * dependency types and imports the matrix with them. Any other format returns null.
   */
  public DependencyMatrix readMatrix(Path inputPath, String dsmFormat) {
	  if (dsmFormat.equalsIgnoreCase("dsm")) {
	      return matrixFileService.load(inputPath);
	  }  else if (dsmFormat.equalsIgnoreCase("json")) {
		  Map<String, DependencyType> dependTypeMap = dependencyTypeFileService.loadDependencyType(DependencyTypeCode.DV8_DEPENDENCY);
	      return jsonMatrixImportService.loadDependencyMatrix(inputPath, dependTypeMap);
	  }
	  return null;
  }

  private void writeCsvSummary(Workbook workbook, Path path, String sheetName) {
    // Exports one named sheet to CSV. The column count comes from the sheet's first row, so every
    // row is written with exactly that many fields. A missing cell comes back from getCell as null
    // and is formatted as an empty string.
    DataFormatter formatter = new DataFormatter(Locale.ENGLISH);
    FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
    try (BufferedWriter writer = Files.newBufferedWriter(path)) {
      CSVWriter csvWriter = new CSVWriter(writer);
      Sheet sheet = workbook.getSheet(sheetName);
      int maxNumberOfCells = sheet.getRow(sheet.getFirstRowNum()).getLastCellNum();
      for (Row row : sheet) {
        List<String> rowList = new ArrayList<>();
        for (int i = 0; i < maxNumberOfCells; i++) {
          Cell cell = row.getCell(i);
          if (Objects.nonNull(evaluator)) {
            // evaluateInCell replaces a formula with its computed value inside the workbook
            // itself, so the formatter sees the result and not the formula text.
            cell = evaluator.evaluateInCell(cell);
          }
          rowList.add(formatter.formatCellValue(cell));
        }
        csvWriter.writeNext(rowList.toArray(new String[rowList.size()]));
      }
    } catch (IOException ex) {
      // An I/O failure is logged and rethrown as UNABLE_TO_OPEN_OUTPUT_FILE, carrying the path
      // under the key "file".
      logger.warn(String.format("Can not write to file %s", path));
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex,
          "file", path.toString());
    }
  }

  /**
   * Creates any missing parent directories, writes the workbook, and closes it only after a
   * successful write.
   */
  private void writeExcelSummary(Workbook workbook, Path outputPath) {
    try {
      FilePathUtils.ensureParentPathExist(outputPath);
      try (FileOutputStream out = new FileOutputStream(outputPath.toFile())) {
        workbook.write(out);
      }
      workbook.close();
    } catch (IOException e) {
      logger.warn(String.format("Can not write to file %s", outputPath));
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, e,
          "file", outputPath.toString());
    }
  }

  /**
   * Used by readMatrix for the dsm format.
   */
  public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
    this.matrixFileService = matrixFileService;
  }

  public void setRoiDebtSpaceCalculatorService(
      RoiDebtSpaceCalculatorService roiDebtSpaceCalculatorService) {
    this.roiDebtSpaceCalculatorService = roiDebtSpaceCalculatorService;
  }

  /**
   * Used by readMatrix for the json format.
   */
  public void setJsonMatrixImportService(
	      DependencyMatrixJsonImportService jsonMatrixImportService) {
	    this.jsonMatrixImportService = jsonMatrixImportService;
	  }
  
  /**
   * Supplies the dependency types that the json import needs.
   */
  public void setDependencyTypeFileService(
      DependencyTypeFileService dependencyTypeFileService) {
    this.dependencyTypeFileService = dependencyTypeFileService;
  }

}
