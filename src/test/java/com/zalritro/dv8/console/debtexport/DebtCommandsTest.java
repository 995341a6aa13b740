/*
 * Runs debt:arch-debt-roi, debt:arch-issue-cost and debt:arch-root-debt end to end. Before each
 * test, inputs() writes a fresh project matrix and change-cost CSV into the per-test temporary
 * folder. Each test then adds its own space or issue matrices with DsmFiles.matrix and executes
 * the command on the inherited shell. It reads the workbook through the POI helpers below and the
 * CSV files through opencsv. Every expected number is traced from COST and the space layouts, so
 * changing either means recomputing them.
 */
package com.zalritro.dv8.console.debtexport;

import static com.zalritro.dv8.console.debtexport.DsmFiles.CALL;
import static com.zalritro.dv8.console.debtexport.DsmFiles.matrix;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.opencsv.CSVReader;
import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.ConsoleTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three debt commands through console:shell, on a project of five files A..E with the change
 * cost below: A changed in c1 (bug BUG-1, churn 10) and c2 (churn 5), B in c1 (churn 3), C in c3
 * (churn 7); X is no matrix file.
 */
class DebtCommandsTest extends ConsoleTestSupport {
  static final String[] FILES = {"src/A.java", "src/B.java", "src/C.java", "src/D.java", "src/E.java"};
  static final String A = FILES[0], B = FILES[1], C = FILES[2], D = FILES[3];
  /**
   * The second row has no FileName and belongs to A, so A has churn 15 over c1 and c2. X is not in
   * the matrix, so its churn 4 and BUG-2 stay out of the totals: bug churn is 10 + 3 = 13, not 17.
   */
  static final String COST = "FileName,Churn,IssueId,CommitId\n"
      + "src/A.java,10,BUG-1,c1\n,5,,c2\nsrc/B.java,3,BUG-1,c1\nsrc/C.java,7,,c3\nsrc/X.java,4,BUG-2,c4\n";

  @TempDir
  Path tmp;
  Path project;
  Path cost;

  @BeforeEach
  void inputs() throws Exception {
    // Five files with Call cells from A to B and from C to B. E lies in no space in any test, so
    // it only adds to the project file count of 5.
    project = matrix(tmp.resolve("project.dv8-dsm"), FILES, new int[] {0, 1, CALL, 1},
        new int[] {2, 1, CALL, 1});
    cost = Files.writeString(tmp.resolve("cost.csv"), COST);
    output();
  }

  static List<String[]> csv(Path file) throws Exception {
    try (CSVReader reader = new CSVReader(Files.newBufferedReader(file))) {
      return reader.readAll();
    }
  }

  /** Values of a row (1-based, as in the sheet), formulas evaluated: columns from..to, or the listed ones. */
  static double[] numbers(XSSFWorkbook wb, String sheet, int row, int... cols) {
    // Exactly two arguments are always read as an inclusive range, so (1, 18) gives 18 columns. A
    // lone column or three or more are taken as listed.
    int[] columns = cols.length == 2 ? IntStream.rangeClosed(cols[0], cols[1]).toArray() : cols;
    FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
    // Rows are 1-based as in the sheet, but columns stay 0-based, so column 0 holds the space
    // name.
    Row r = wb.getSheet(sheet).getRow(row - 1);
    // Each cell goes through the formula evaluator, so computed columns such as expected and extra
    // are compared by their evaluated value.
    return IntStream.of(columns).mapToDouble(c -> evaluator.evaluate(r.getCell(c)).getNumberValue()).toArray();
  }

  static String text(XSSFWorkbook wb, String sheet, int row, int col) {
    return wb.getSheet(sheet).getRow(row - 1).getCell(col).getStringCellValue();
  }

  static void assertNumbers(double[] expected, double[] actual) {
    assertArrayEquals(expected, actual, 1e-9);
  }

  @Test
  void archDebtRoiScoresTheMatchingSpacesAndWritesCsv() throws Exception {
    Path hotspots = tmp.resolve("hotspot");
    matrix(hotspots.resolve("1/1-sdsm.dv8-dsm"), new String[] {A, B}, new int[] {0, 1, CALL, 1});
    matrix(hotspots.resolve("2/2-sdsm.dv8-dsm"), new String[] {B, C, D});
    // This hdsm file does not match -dsmPattern, so only the two sdsm spaces get rows.
    matrix(hotspots.resolve("1/1-hdsm.dv8-dsm"), new String[] {D, C});
    Path out = tmp.resolve("roi");

    shell.execute("debt:arch-debt-roi", "-dsmDir", hotspots.toString(), "-dsmPattern", ".*-sdsm\\.dv8-dsm",
        "-changeCost", cost.toString(), "-csv", "-outputFolder", out.toString(), project.toString());

    try (XSSFWorkbook wb = new XSSFWorkbook(out.resolve("arch-debt-roi.xlsx").toFile())) {
      assertEquals("Norm. Extra ChangeChurn", text(wb, "sheet1", 1, 18));
      // sheet2: file count and totals of BF, BC, CF, CC; base rates = total / file count
      assertNumbers(new double[] {5, 1, 13, 3, 25}, numbers(wb, "sheet2", 2, 1, 5));
      assertEquals("Base Loc/file", text(wb, "sheet2", 7, 0));
      assertNumbers(new double[] {5}, numbers(wb, "sheet2", 7, 1));
      // A is in one space, B in two: norm size 1 + 1/2; c1 is shared by A and B
      assertEquals("1-sdsm", text(wb, "sheet1", 2, 0));
      // Norm bug frequency 0.75 is A's half of c1 plus B's half split over two spaces, 1/2 + 1/4.
      // Columns 11 to 14 are base rate times norm size: 1/5 × 1.5 = 0.3 and 25/5 × 1.5 = 7.5.
      // Columns 15 to 18 are norm minus expected: 0.75 − 0.3 = 0.45 and 16.5 − 7.5 = 9.
      assertNumbers(new double[] {2, 1.5, 1, 0.75, 13, 11.5, 2, 1.75, 18, 16.5, 0.3, 3.9, 0.9, 7.5,
          0.45, 7.6, 0.85, 9}, numbers(wb, "sheet1", 2, 1, 18));
      assertEquals("2-sdsm", text(wb, "sheet1", 3, 0));
      // B, C and D give norm size 1/2 + 1 + 1 = 2.5 and norm change churn 3/2 + 7 = 8.5. The
      // expected change churn 5 × 2.5 = 12.5 exceeds that, so the extra is negative: 8.5 − 12.5 =
      // −4.
      assertNumbers(new double[] {3, 2.5, 1, 0.25, 3, 1.5, 2, 1.25, 10, 8.5, 0.5, 6.5, 1.5, 12.5,
          -0.25, -5, -0.25, -4}, numbers(wb, "sheet1", 3, 1, 18));
      assertEquals("DSM Total", text(wb, "sheet1", 6, 1));
      // totals under C and the normalized columns, then the expected and extra columns
      assertNumbers(new double[] {4, 1, 13, 3, 25}, numbers(wb, "sheet1", 6, 2, 4, 6, 8, 10));
      // Expected sums are base rate times the total norm size 4, e.g. 0.2 × 4 = 0.8. The extras
      // add up to total minus expected, e.g. 25 − 20 = 5.
      assertNumbers(new double[] {0.8, 10.4, 2.4, 20, 0.2, 2.6, 0.6, 5}, numbers(wb, "sheet1", 6, 11, 18));
      // percentage of the project file count, then savings and their share of the totals
      assertNumbers(new double[] {0.8, 1, 1}, numbers(wb, "sheet1", 7, 2, 4, 10));
      // The savings equal the summed extras of row 6.
      assertNumbers(new double[] {0.2, 2.6, 0.6, 5}, numbers(wb, "sheet1", 8, 11, 14));
      // Each share is saving over total: 0.2/1, 2.6/13, 0.6/3 and 5/25.
      assertNumbers(new double[] {0.2, 0.2, 0.2, 0.2}, numbers(wb, "sheet1", 9, 11, 14));
    }
    List<String[]> roi = csv(out.resolve("arch-debt-roi.csv"));
    // CSV row indices differ from the workbook: DSM Total is at index 3 here but in sheet row 6.
    // The header holds the name plus the 18 measures.
    assertEquals(7, roi.size());
    assertEquals(19, roi.get(0).length);
    // Ratios are written with four decimals.
    assertEquals(List.of("1-sdsm", "2", "2-sdsm", "3", "DSM Total", "4", "Debt Percentage", "0.2000"),
        List.of(roi.get(1)[0], roi.get(1)[1], roi.get(2)[0], roi.get(2)[1], roi.get(3)[1],
            roi.get(3)[2], roi.get(6)[1], roi.get(6)[11]));
    List<String[]> summary = csv(out.resolve("arch-debt-roi-summary.csv"));
    assertArrayEquals(new String[] {"Project Total", "5", "1", "13", "3", "25"}, summary.get(1));
    // Base defect churn per file is 13 / 5 = 2.60, written with two decimals and padded with empty
    // cells to the width of the table.
    assertArrayEquals(new String[] {"Base Defect Loc/file", "2.60", "", "", "", ""}, summary.get(3));
    // A successful run prints nothing to the console.
    assertEquals("", output());
  }

  @Test
  void archIssueCostCostsEachInstanceAndType() throws Exception {
    Path issues = tmp.resolve("issues");
    matrix(issues.resolve("clique/1/1-sdsm.dv8-dsm"), new String[] {A, B});
    matrix(issues.resolve("clique/2/2-sdsm.dv8-dsm"), new String[] {B, C});
    matrix(issues.resolve("crossing/1/1-sdsm.dv8-dsm"), new String[] {C, D});
    matrix(issues.resolve("other/1/1-sdsm.dv8-dsm"), new String[] {A});
    Path out = tmp.resolve("costs");

    shell.execute("debt:arch-issue-cost", "-asDir", issues.toString(), "-changeCost", cost.toString(),
        "-bugCover", "1", "-changeCover", "2", "-csv", "-outputFolder", out.toString(), project.toString());

    String header = "Type,FileCount,TargetChangeCount,TargetChurn,ChangeCount,ChangeChurn,"
        + "BugCover(>=1),Bugginess,ChangeCover(>=2),Changginess";
    // Cover is the share of the project's qualifying files that fall in the instance; bugginess
    // and changginess are the share of the instance's own files that qualify. In clique 1 {A, B},
    // both files have a target change (bug cover 2/2, bugginess 2/2), while only A has two changes
    // (change cover 1/1, changginess 1/2). Clique-All covers the union {A, B, C}, hence 2/3 and
    // 1/3.
    assertEquals(List.of(header, "1,2.0,1.0,13.0,2.0,18.0,1.0,1.0,1.0,0.5",
        "2,2.0,1.0,3.0,2.0,10.0,0.5,0.5,0.0,0.0", "",
        "Clique-All,3.0,1.0,13.0,3.0,25.0,1.0,0.6666666666666666,1.0,0.3333333333333333"),
        Files.readAllLines(out.resolve("clique-cost.csv")));
    // C and D carry no target change, so only C's c3 and its churn 7 count.
    assertEquals(List.of(header, "1,2.0,0.0,0.0,1.0,7.0,0.0,0.0,0.0,0.0", "",
        "Crossing-All,2.0,0.0,0.0,1.0,7.0,0.0,0.0,0.0,0.0"),
        Files.readAllLines(out.resolve("crossing-cost.csv")));
    // The folder named other gets no cost file, unlike clique and crossing.
    assertFalse(Files.exists(out.resolve("other-cost.csv")));

    try (XSSFWorkbook wb = new XSSFWorkbook(out.resolve("anti-pattern-cost.xlsx").toFile())) {
      assertEquals("%ChangeChurn", text(wb, "sheet1", 1, 10));
      assertEquals("Crossing", text(wb, "sheet1", 2, 0));
      // Columns 6 to 10 are shares of the project totals: 2/5 files, 0/1 and 0/13 target measures,
      // 1/3 changes and 7/25 = 0.28 churn.
      assertNumbers(new double[] {2, 0, 0, 1, 7, 0.4, 0, 0, 1 / 3.0, 0.28}, numbers(wb, "sheet1", 2, 1, 10));
      assertEquals("Clique", text(wb, "sheet1", 3, 0));
      // Row 5 holds the project totals that the shares are divided by.
      assertNumbers(new double[] {5, 1, 13, 3, 25}, numbers(wb, "sheet1", 5, 1, 5));
    }
    List<String[]> summary = csv(out.resolve("anti-pattern-cost.csv"));
    assertEquals(4, summary.size());
    // Clique's union holds A and B, so its shares are 3/5 files and the whole of each change
    // measure.
    assertArrayEquals(new String[] {"Clique", "3", "1", "13", "3", "25", "0.6000", "1.0000", "1.0000",
        "1.0000", "1.0000"}, summary.get(2));
    assertArrayEquals(new String[] {"Project Total", "5", "1", "13", "3", "25"}, summary.get(3));
  }

  @Test
  void archIssueCostFallsBackToJsonInstancesAndLeavesUndefinedRatiosEmpty() throws Exception {
    // The only instance is a JSON matrix, so the command has to read .json files. notes.json is
    // not a matrix, and the run still succeeds.
    Path cycles = Files.createDirectories(tmp.resolve("issues/package-cycle/1"));
    Files.writeString(cycles.resolve("1-sdsm.json"), "{\"variables\":[\"src/A.java\",\"src/B.java\"],"
        + "\"cells\":[{\"src\":0,\"dest\":1,\"values\":{\"Call\":1}}]}");
    Files.writeString(cycles.resolve("notes.json"), "not a matrix");

    // Without -changeCover the change columns are left out. Without -csv no summary CSV is
    // written.
    shell.execute("debt:arch-issue-cost", "-asDir", tmp.resolve("issues").toString(), "-changeCost",
        cost.toString(), "-bugCover", "5", "-outputFolder", tmp.toString(), project.toString());

    // no file has 5 target changes: the cover is 0/0 and is left empty, the bugginess 0/2 stays
    assertEquals(List.of("Type,FileCount,TargetChangeCount,TargetChurn,ChangeCount,ChangeChurn,"
        + "BugCover(>=5),Bugginess", "1,2.0,1.0,13.0,2.0,18.0,,0.0", "", "PackageCycle-All,2.0,1.0,13.0,2.0,18.0,,0.0"),
        Files.readAllLines(tmp.resolve("package-cycle-cost.csv")));
    assertFalse(Files.exists(tmp.resolve("anti-pattern-cost.csv")));
  }

  @Test
  void archRootDebtScoresTheIndexedRootsWithChangesOnly() throws Exception {
    Path roots = tmp.resolve("root-spaces");
    matrix(roots.resolve("1/1-sdsm.dv8-dsm"), new String[] {A, B});
    matrix(roots.resolve("2/2-sdsm.dv8-dsm"), new String[] {B, C, D});
    // Index values carry surrounding spaces that the command trims: the leading file shows as
    // src/A.java in the sheet.
    Path index = Files.writeString(roots.resolve("root-index.csv"), "Id,LeadingFile,Size,Coverage,CoverUpto\n"
        + "1, src/A.java, 2, 0.5000, 0.5000 \n2, src/C.java, 3, 0.7000, 1.0000 \n");
    // Dropping the issue ids leaves no target changes, so the bug columns are gone. Each row holds
    // the id, the leading file and ten numbers ending at column 11.
    Path changes = Files.writeString(tmp.resolve("changes.csv"), COST.replace("BUG-1", "").replace("BUG-2", ""));
    Files.createDirectories(tmp.resolve("root"));
    // The folder is created first. The CSVs land beside the workbook under their own fixed names.
    Path out = tmp.resolve("root/root-roi.xlsx");

    shell.execute("debt:arch-root-debt", "-changeCost", changes.toString(), "-csv", "-rootDir", roots.toString(),
        "-rootIndex", index.toString(), "-outputFile", out.toString(), project.toString());

    try (XSSFWorkbook wb = new XSSFWorkbook(out.toFile())) {
      assertEquals("Norm. Extra ChangeChurn", text(wb, "sheet1", 1, 11));
      assertEquals("src/A.java", text(wb, "sheet1", 2, 1));
      // These are the same values as the 1-sdsm row of the ROI test, without the bug columns.
      assertNumbers(new double[] {2, 1.5, 2, 1.75, 18, 16.5, 0.9, 7.5, 0.85, 9}, numbers(wb, "sheet1", 2, 2, 11));
      assertEquals("src/C.java", text(wb, "sheet1", 3, 1));
      assertNumbers(new double[] {3, 2.5, 2, 1.25, 10, 8.5, 1.5, 12.5, -0.25, -4}, numbers(wb, "sheet1", 3, 2, 11));
      assertEquals("DRSpace Total", text(wb, "sheet1", 6, 1));
    }
    List<String[]> rows = csv(tmp.resolve("root/root-debt-roi.csv"));
    // The CSV follows the sheet: id, leading file and size, then change count at index 4, change
    // churn at 6 and extra change churn at 11.
    assertEquals(List.of("2", "src/C.java", "3", "2", "10", "-4"), List.of(rows.get(2)[0], rows.get(2)[1],
        rows.get(2)[2], rows.get(2)[4], rows.get(2)[6], rows.get(2)[11]));
    assertArrayEquals(new String[] {"", "FileCount", "ChangeCount", "ChangeChurn"},
        csv(tmp.resolve("root/root-debt-summary.csv")).get(0));
  }

  @Test
  void archDebtRoiReadsJsonMatrices() throws Exception {
    Path json = Files.writeString(tmp.resolve("project.json"),
        "{\"variables\":[\"src/A.java\",\"src/B.java\",\"src/C.java\"],"
            + "\"cells\":[{\"src\":0,\"dest\":1,\"values\":{\"Call\":1}}]}");
    Path spaces = Files.createDirectories(tmp.resolve("spaces"));
    Files.writeString(spaces.resolve("s1.json"), "{\"variables\":[\"src/A.java\",\"src/C.java\"],\"cells\":[]}");
    // With -dsmFormat JSON, given in capitals here, this .dv8-dsm space is not read, so only s1
    // gets a row.
    matrix(spaces.resolve("s2.dv8-dsm"), new String[] {B});

    shell.execute("debt:arch-debt-roi", "-dsmDir", spaces.toString(), "-dsmFormat", "JSON",
        "-outputFolder", tmp.toString(), json.toString());

    try (XSSFWorkbook wb = new XSSFWorkbook(tmp.resolve("arch-debt-roi.xlsx").toFile())) {
      assertEquals("s1", text(wb, "sheet1", 2, 0));
      // A and C lie in s1 only, so size and norm size are both 2.
      assertNumbers(new double[] {2, 2}, numbers(wb, "sheet1", 2, 1, 2));
      // There is no third row, because s2 was not read.
      assertEquals(null, wb.getSheet("sheet1").getRow(2));
      // The project file count of 3 comes from the JSON matrix.
      assertNumbers(new double[] {3}, numbers(wb, "sheet2", 2, 1));
    }
  }

  @Test
  void archDebtRoiRejectsAnUnknownFormatAndAMissingFolder() throws Exception {
    // An unknown format is reported on the console instead of being thrown, and the output folder
    // is not created.
    shell.execute("debt:arch-debt-roi", "-dsmDir", tmp.toString(), "-dsmFormat", "xml", "-outputFolder",
        tmp.resolve("out").toString(), project.toString());
    assertEquals("The dsmFormat must be dsm or json.", output().trim());
    assertFalse(Files.exists(tmp.resolve("out")));

    DeviateException missing = assertThrows(DeviateException.class,
        () -> shell.execute("debt:arch-debt-roi", project.toString()));
    // ErrorCodeRegistry here is the one from this package. Argument errors use the console
    // registry, named in full below.
    assertEquals(ErrorCodeRegistry.MISSING_DSM_DIRECTORY, missing.getErrorCode());
    // *-sdsm is a glob, not a valid regular expression, because the leading * has nothing to
    // repeat.
    DeviateException badPattern = assertThrows(DeviateException.class, () -> shell.execute(
        "debt:arch-debt-roi", "-dsmDir", tmp.toString(), "-dsmPattern", "*-sdsm", project.toString()));
    assertEquals(ErrorCodeRegistry.INVALID_PATTERN_SYNTAX, badPattern.getErrorCode());
  }

  @Test
  void archIssueCostNeedsAnIssueFolder() {
    DeviateException missing = assertThrows(DeviateException.class,
        () -> shell.execute("debt:arch-issue-cost", project.toString()));
    assertEquals(ErrorCodeRegistry.MISSING_ISSUE_DIRECTORY, missing.getErrorCode());
    // An -asDir that points at a regular file is rejected as not found.
    DeviateException notFolder = assertThrows(DeviateException.class,
        () -> shell.execute("debt:arch-issue-cost", "-asDir", project.toString(), project.toString()));
    assertEquals(ErrorCodeRegistry.ARCHISSUE_DIRECTORY_NOT_FOUND, notFolder.getErrorCode());
  }

  @Test
  void archRootDebtNeedsTheRootOptionsAndIndex() {
    // -rootDir without -rootIndex fails in the console's argument check, so the code comes from
    // the console registry.
    DeviateException noIndexOption = assertThrows(DeviateException.class,
        () -> shell.execute("debt:arch-root-debt", "-rootDir", tmp.toString(), project.toString()));
    assertEquals(com.zalritro.dv8.console.ErrorCodeRegistry.INVALID_COMMAND_ARGUMENTS,
        noIndexOption.getErrorCode());
    DeviateException noIndex = assertThrows(DeviateException.class, () -> shell.execute("debt:arch-root-debt",
        "-rootDir", tmp.toString(), "-rootIndex", tmp.resolve("none.csv").toString(), project.toString()));
    assertEquals(ErrorCodeRegistry.INDEX_FILE_NOT_FOUND, noIndex.getErrorCode());
    // The missing path is carried in the error arguments.
    assertTrue(noIndex.getArguments().toString().contains("none.csv"));
  }
}
