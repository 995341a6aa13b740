/*
 * Runs the "debt:arch-issue-cost" console command. It loads a dsm matrix and, if a change-cost
 * file is given, fills shared accumulators through ChangeCostParser. It then walks each
 * subdirectory of asDir whose name is a key of ISSUE_TYPES. For each one, it asks
 * ArchIssueCostCalculatorService for cost spaces and writes a per-type "<type>-cost.csv". It keeps
 * the last space of each type after sorting. These kept spaces are sorted by size and rendered by
 * ArchIssueCostExcel into a workbook, written as Excel and, with the csv option, as one CSV of
 * every sheet.
 */
package com.zalritro.dv8.console.debtexport;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.console.debtexport.content.ChangeCostParser;
import com.zalritro.dv8.console.debtexport.issue.ArchIssueCostCalculatorService;
import com.zalritro.dv8.console.debtexport.issue.ArchIssueCostExcel;
import com.zalritro.dv8.console.debtexport.issue.ArchIssueCostSpace;
import com.zalritro.dv8.console.debtexport.issue.IssueListType;
import com.zalritro.dv8.constant.ArchIssueKey;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeCode;
import com.zalritro.dv8.matrix.DependencyTypeFileService;
import com.opencsv.CSVWriter;

import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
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

public class ArchIssueCostExportCommand extends AbstractSimpleConsoleCommand {

  private static final Logger logger = LogManager.getLogger(ArchIssueCostExportCommand.class);

  /**
   * Two header keys joined by a comma; the parser calls receive the builder that begins with this
   * text.
   */
  private static final String TITLE_FACTS = ArchIssueKey.ISSUE_TYPE.getKey() + ","
      + ArchIssueKey.FILE_COUNT.getKey();

  /**
   * Appended to each issue-type directory name, so directory "X" yields "X-cost.csv".
   */
  private static final String COST_SUFFIX = "-cost.csv";

  private DependencyMatrixFileService matrixFileService;

  private ArchIssueCostCalculatorService archIssueCostCalculatorService;

  private DependencyTypeFileService dependencyTypeFileService;

  @Override
  public String getName() {
    return "debt:arch-issue-cost";
  }

  @Override
  public String getSimpleName() {
    return "arch-issue-cost";
  }

  @Override
  public void execute(Console console, CommandLine args) {
    if (invalidArgList(console, args)) {
      return; // invalid usage;
    }

    Pair<Path, Path> entry = getIOPathsPair(args);
    Path inputPath = entry.getLeft();
    Path outputPath = entry.getRight();


    List<String> listTypes = new ArrayList<>();
    Map<String, Map<String, Double>> measureMaps = new HashMap<>();
    Map<String, Map<String, Set<String>>> measureSetMaps = new HashMap<>();
    TObjectDoubleMap<String> config = new TObjectDoubleHashMap<>();
    StringBuilder builder = new StringBuilder();
    builder.append(TITLE_FACTS);
    if (args.hasOption("asDir")) {
      Path archIssuePath = Paths.get(args.getOptionValue("asDir"));
      // process
      DependencyMatrix<String> matrix = matrixFileService.load(inputPath);
      config.put("SIZE", matrix.getSize());

      if (args.hasOption("changeCost")) {
        Path changeCostPath = Paths.get(args.getOptionValue("changeCost"));
        populateVariables(config, listTypes, builder, measureMaps, measureSetMaps, matrix,
            changeCostPath);
      }
      // Copies the header once the parser has filled it. The cover titles below go only into this
      // copy, so the per-type files get them while the summary workbook header does not.
      StringBuilder issueInstanceBuilder = new StringBuilder();
      issueInstanceBuilder.append(builder.toString());

      // -1 marks an option that was not given. A non-numeric value makes parseInt throw
      // NumberFormatException.
      int bugCover = -1;
      if (args.hasOption("bugCover")) {
        bugCover = Integer.parseInt(args.getOptionValue("bugCover"));
        issueInstanceBuilder.append(String.format(resources.getString("title.BugCover"), bugCover));
        issueInstanceBuilder.append(resources.getString("title.Bugginess"));
      }
      int changeCover = -1;
      if (args.hasOption("changeCover")) {
        changeCover =
            Integer.parseInt(args.getOptionValue("changeCover"));
        issueInstanceBuilder
            .append(String.format(resources.getString("title.ChangeCover"), changeCover));
        issueInstanceBuilder.append(resources.getString("title.Changginess"));
      }
      // A dependPath file replaces the default DV8 dependency types.
      Map<String, DependencyType> dependTypeMap = null;
      if (args.hasOption("dependPath")) {
    	  dependTypeMap = dependencyTypeFileService.loadDependencyType(Paths.get(args.getOptionValue("dependPath")));
      } else {
    	  dependTypeMap = dependencyTypeFileService.loadDependencyType(DependencyTypeCode.DV8_DEPENDENCY);
      }
      List<ArchIssueCostSpace> combineSpaces =
          process(archIssuePath, measureMaps, measureSetMaps, bugCover, changeCover, outputPath,
              issueInstanceBuilder, dependTypeMap);

      Workbook workbook = generateSummaryReport(config, listTypes, builder, combineSpaces);
      // Paths are joined with "/" by string concatenation, not with resolve.
      writeExcelSummary(workbook,
          Paths.get(outputPath + "/" + ArchIssueKey.EXCEL_SUMMARY_NAME.getKey()));

      if (args.hasOption("csv")) {
        writeCsvSummary(workbook,
            Paths.get(outputPath + "/" + ArchIssueKey.CSV_SUMMARY_NAME.getKey()));
      }

    } else {
    	logger.warn("Missing the issue directory !");
    	throw DeviateExceptionBuilder.build(ErrorCodeRegistry.MISSING_ISSUE_DIRECTORY);      
    }
  }

  /**
   * Exports every sheet, in workbook order, into one CSV, one line per row. cellIterator visits
   * only defined cells. Rows can therefore have different lengths, and undefined cells are dropped
   * instead of being written as empty fields.
   */
  private void writeCsvSummary(Workbook workbook, Path path) {
    DataFormatter formatter = new DataFormatter(Locale.ENGLISH);
    FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
    try (BufferedWriter writer = Files.newBufferedWriter(path)) {
      CSVWriter csvWriter = new CSVWriter(writer);
      for (Sheet sheet : workbook) {
        for (Row row : sheet) {
          Iterator<Cell> cellItr = row.cellIterator();
          List<String> rowList = new ArrayList<>();
          while (cellItr.hasNext()) {
            Cell cell = cellItr.next();
            if (Objects.nonNull(evaluator)) {
              // evaluateInCell writes each formula's result back into the workbook before the cell
              // is formatted.
              cell = evaluator.evaluateInCell(cell);
            }
            rowList.add(formatter.formatCellValue(cell));
          }
          csvWriter.writeNext(rowList.toArray(new String[rowList.size()]));
        }
      }
    } catch (IOException ex) {
      logger.warn(String.format("Can not write to file %s", path));
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex,
          "file", path.toString());
    }
  }

  /**
   * Same parser sequence as the ROI command, but tagged with IssueListType. BF and BC run only
   * when target issues are included, while CF and CC always run.
   */
  private void populateVariables(TObjectDoubleMap<String> config, List<String> listTypes,
      StringBuilder builder, Map<String, Map<String, Double>> measureMaps,
      Map<String, Map<String, Set<String>>> measureSetMaps, DependencyMatrix<String> matrix,
      Path changeCostPath) {
    ChangeCostParser parser = new ChangeCostParser(changeCostPath);
    if (parser.isIncludeTargetIssue()) {
      parser.processBugFreq(config, listTypes, builder, measureMaps, measureSetMaps, matrix,
          IssueListType.BF);
      parser.processBugChurn(config, listTypes, builder, measureMaps, matrix, IssueListType.BC);
    }
    parser.processChangeFreq(config, listTypes, builder, measureMaps, measureSetMaps, matrix,
        IssueListType.CF);
    parser.processChangeChurn(config, listTypes, builder, measureMaps, matrix, IssueListType.CC);
  }

  /**
   * Plain files and directories not listed in ISSUE_TYPES are skipped. File.listFiles gives no
   * fixed order, which is why combineSpaces is sorted before it is returned.
   */
  private List<ArchIssueCostSpace> process(Path archIssuePath,
      Map<String, Map<String, Double>> measureMaps,
      Map<String, Map<String, Set<String>>> measureSetMaps, int bugCover, int changeCover,
      Path outputPath, StringBuilder insBuilder, Map<String, DependencyType> dependTypeMap) {
    List<ArchIssueCostSpace> combineSpaces = new ArrayList<>();
    if (!Files.isDirectory(archIssuePath)) {// Not a directory
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.ARCHISSUE_DIRECTORY_NOT_FOUND,
          "file", archIssuePath.toString());
    }
    // mkdirs also creates the missing parents that the later output and writeExcelSummary calls
    // rely on.
    if (!outputPath.toFile().exists()) {// If missing, create the output directory
      outputPath.toFile().mkdirs();
    }
    for (File issueTypePath : archIssuePath.toFile().listFiles()) {
      if (issueTypePath.isDirectory())
        if (ArchIssueCostCalculatorService.ISSUE_TYPES.containsKey(issueTypePath.getName())) {
          List<ArchIssueCostSpace> debtSpaces = archIssueCostCalculatorService.process(
              Paths.get(issueTypePath.getAbsolutePath()), measureMaps, measureSetMaps, bugCover,
              changeCover, dependTypeMap);
          output(insBuilder, debtSpaces,
              Paths.get(outputPath + "/" + issueTypePath.getName() + ArchIssueCostExportCommand.COST_SUFFIX));
          // Depends on output having sorted debtSpaces in place first. With names "s2", "s10" and
          // "all", the keys are 2, 10 and MAX_VALUE, so "all" is the one kept. An empty list would
          // throw IndexOutOfBoundsException here.
          combineSpaces.add(debtSpaces.get(debtSpaces.size() - 1));
        }
    }
    // Sorts the kept per-type spaces ascending by getSize before the summary workbook is built.
    Collections.sort(combineSpaces, new Comparator<ArchIssueCostSpace>() {
      @Override
      public int compare(ArchIssueCostSpace aid1, ArchIssueCostSpace aid2) {
        return new Double(aid1.getSize()).compareTo(new Double(aid2.getSize()));
      }
    });
    return combineSpaces;
  }

  /**
   * The inner finally closes the workbook even when the write fails. The parent directory is not
   * created here, because process has already created it.
   */
  private void writeExcelSummary(Workbook workbook, Path outpath) {
    try {
      try (FileOutputStream out = new FileOutputStream(outpath.toFile())) {
        workbook.write(out);
      } finally {
        workbook.close();
      }
    } catch (IOException e) {
      logger.warn(String.format("Can not write to file %s", outpath));
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, e,
          "file", outpath.toString());
    }
  }

  private Workbook generateSummaryReport(TObjectDoubleMap<String> config, List<String> listTypes,
      StringBuilder builder, List<ArchIssueCostSpace> debtSpaces) {
    return new ArchIssueCostExcel().process(config, listTypes, builder, debtSpaces);
  }

  /**
   * Sorts the caller's list in place by the number taken from each name, so process sees the new
   * order. It then writes the header and each space's string form, one per line. A blank line
   * comes just before the final space.
   */
  private void output(StringBuilder builder, List<ArchIssueCostSpace> debtSpaces, Path outputPath) {
    Collections.sort(debtSpaces, new Comparator<ArchIssueCostSpace>() {
      @Override
      public int compare(ArchIssueCostSpace a1, ArchIssueCostSpace a2) {
        Integer index1 = getInt(a1.getName());
        Integer index2 = getInt(a2.getName());
        return index1.compareTo(index2);
      }
    });

    try {
      // PrintWriter reports write errors through checkError rather than throwing, so only a
      // failure to open the file reaches the catch.
      PrintWriter pw = new PrintWriter(outputPath.toFile());
      pw.println(builder.toString());
      for (int i = 0; i < debtSpaces.size(); i++) {
        if (i == (debtSpaces.size() - 1)) {
          pw.println("");
        }
        pw.println(debtSpaces.get(i));
      }

      pw.close();
    } catch (FileNotFoundException e) {
      logger.warn(String.format("Can not write to file %s", outputPath));
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_NOT_FOUND, e);
    }
  }

  /**
   * Removes every non-digit and parses what is left. "issue12" gives 12 and "a1b2" also gives 12.
   * A name with no digits gives Integer.MAX_VALUE and so sorts last. A run of digits too large for
   * an int makes parseInt throw NumberFormatException.
   */
  private Integer getInt(String name) {
    String index = name.replaceAll("[\\D]", "");
    if (index.length() > 0) {
      return Integer.parseInt(index);
    } else {
      return Integer.MAX_VALUE;
    }
  }

  public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
    this.matrixFileService = matrixFileService;
  }

  /**
   * Computes the cost spaces for each issue-type directory in process.
   */
  public void setArchIssueCostCalculatorService(
      ArchIssueCostCalculatorService archIssueCostCalculatorService) {
    this.archIssueCostCalculatorService = archIssueCostCalculatorService;
  }

  /**
   * Loads either the dependPath file or the default DV8 dependency types.
   */
  public void setDependencyTypeFileService(
      DependencyTypeFileService dependencyTypeFileService) {
    this.dependencyTypeFileService = dependencyTypeFileService;
  }
}
