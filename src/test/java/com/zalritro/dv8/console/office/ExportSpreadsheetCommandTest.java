/*
 * Checks that office:export-spreadsheet writes a three-file matrix to an xlsx workbook, reading
 * "sheet1" back with POI to compare its cell text and thin borders. A fresh matrix file is built
 * before each test. rows() turns the sheet into text and borders() turns one cell's border styles
 * into four flags, and the tests compare both against literal expectations. The cases cover the
 * plain export, an output path that cannot be opened, a clustered export with -detail, and
 * ordering by -drhier.
 */
package com.zalritro.dv8.console.office;

import static com.zalritro.dv8.console.debtexport.DsmFiles.CALL;
import static com.zalritro.dv8.console.debtexport.DsmFiles.COCHANGE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.ConsoleTestSupport;
import com.zalritro.dv8.console.debtexport.DsmFiles;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * office:export-spreadsheet of the matrix a -Call:2-> b -Call-> c, with c and a changed together
 * three times.
 */
class ExportSpreadsheetCommandTest extends ConsoleTestSupport {
  Path matrix;

  @BeforeEach
  void input() throws Exception {
    // Each int array is source index, target index, dependency type, weight, over the three names
    // in order. The file lands in the per-test folder dir, so every test starts from the same
    // matrix.
    matrix = DsmFiles.matrix(dir.resolve("m.dv8-dsm"), new String[] {"a.java", "b.java", "c.java"},
        new int[] {0, 1, CALL, 2}, new int[] {1, 2, CALL, 1}, new int[] {2, 0, COCHANGE, 3});
  }

  /** The sheet as text, one list per row from column A to the last column. */
  static List<List<String>> rows(XSSFSheet sheet) {
    DataFormatter formatter = new DataFormatter();
    List<List<String>> rows = new ArrayList<>();
    // Iterating a sheet yields only rows that exist, so a row never written would be skipped
    // rather than appear as blanks.
    for (Row row : sheet) {
      List<String> cells = new ArrayList<>();
      // Five columns: A holds the row number, B the name, and C to E one column per variable of
      // the three-variable matrix. A larger matrix would be cut off here.
      for (int c = 0; c < 5; c++) {
        // getCell returns null for a cell never created, and DataFormatter formats null as "",
        // which is why empty matrix cells compare equal to "".
        cells.add(formatter.formatCellValue(row.getCell(c)));
      }
      rows.add(cells);
    }
    return rows;
  }

  /** The thin borders of a cell as "top right bottom left" flags, e.g. "1001". */
  static String borders(XSSFSheet sheet, int row, int col) {
    Cell cell = sheet.getRow(row).getCell(col);
    // A cell that was never created has no style, so it counts as having no borders.
    if (cell == null) {
      return "0000";
    }
    CellStyle s = cell.getCellStyle();
    StringBuilder code = new StringBuilder();
    for (BorderStyle b : new BorderStyle[] {s.getBorderTop(), s.getBorderRight(), s.getBorderBottom(),
        s.getBorderLeft()}) {
      // Only THIN counts as a border. Any other style, including a thicker line, reads as 0, so
      // the flags detect exactly the thin box lines.
      code.append(b == BorderStyle.THIN ? '1' : '0');
    }
    return code.toString();
  }

  @Test
  void exportsTheMatrixInsideOneBox() throws Exception {
    Path out = dir.resolve("m.xlsx");
    shell.execute("office:export-spreadsheet", "-outputFile", out.toString(), matrix.toString());

    try (XSSFWorkbook wb = new XSSFWorkbook(out.toFile())) {
      XSSFSheet sheet = wb.getSheet("sheet1");
      // The diagonal shows "(n)" for row n, and "x" in row i, column j marks that i depends on j.
      // For example, the a row has x under column 2 (b), and the c row has x under column 1 for
      // the cochange.
      assertEquals(List.of(List.of("", "", "1", "2", "3"), List.of("1", "a.java", "(1)", "x", ""),
          List.of("2", "b.java", "", "(2)", "x"), List.of("3", "c.java", "x", "", "(3)")), rows(sheet));
      // Together these trace one box around C2:E4. The top-left corner has top and left ("1001"),
      // the top edge has top only, the top-right has top and right, the left edge has left only,
      // the middle has none, and the bottom-right has right and bottom ("0110").
      assertEquals(List.of("1001", "1000", "1100", "0001", "0000", "0110"), List.of(borders(sheet, 1, 2),
          borders(sheet, 1, 3), borders(sheet, 1, 4), borders(sheet, 2, 2), borders(sheet, 2, 3),
          borders(sheet, 3, 4)));
    }
  }

  @Test
  void anOutputThatCannotBeOpenedIsNamed() {
    // The parent folder does not exist, so the workbook cannot be created and the command must
    // fail instead of writing anywhere.
    Path out = dir.resolve("no-such-folder").resolve("m.xlsx");
    DeviateException ex = assertThrows(DeviateException.class,
        () -> shell.execute("office:export-spreadsheet", "-outputFile", out.toString(), matrix.toString()));
    // The message quotes the full output path as given, so the user sees which file failed.
    assertEquals("Unable to open the output '" + out + "'.", ex.getLocalizedMessage());
  }

  @Test
  void ordersAndBoxesTheClusterGroupsWithDetails() throws Exception {
    // The clustering lists group g1 with c then a, followed by b on its own, and that listing
    // order becomes the row order c, a, b.
    Path clustering = DsmFiles.clustering(dir.resolve("m.dv8-clsx"), "x",
        new Object[] {"g1", "c.java", "a.java"}, "b.java");
    Path out = dir.resolve("clustered.xlsx");
    // -detail makes the cells show weights and type names in place of "x", as the next assertion
    // spells out.
    shell.execute("office:export-spreadsheet", "-cluster", clustering.toString(), "-detail", "-outputFile",
        out.toString(), matrix.toString());

    try (XSSFWorkbook wb = new XSSFWorkbook(out.toFile())) {
      XSSFSheet sheet = wb.getSheet("sheet1");
      // historical weights show as numbers, structural types by name with weights above 1
      assertEquals(List.of(List.of("", "", "1", "2", "3"), List.of("1", "c.java", "(1)", "3", ""),
          List.of("2", "a.java", "", "(2)", "Call:2"), List.of("3", "b.java", "Call", "", "(3)")), rows(sheet));
      // the group {c, a} gets its own box inside the box of the whole matrix
      assertEquals(List.of("1001", "1100", "0011", "0110", "0110"), List.of(borders(sheet, 1, 2),
          borders(sheet, 1, 3), borders(sheet, 2, 2), borders(sheet, 2, 3), borders(sheet, 3, 4)));
    }
  }

  @Test
  void ordersByTheDesignRuleHierarchy() throws Exception {
    Path out = dir.resolve("drhier.xlsx");
    shell.execute("office:export-spreadsheet", "-drhier", "-outputFile", out.toString(), matrix.toString());

    try (XSSFWorkbook wb = new XSSFWorkbook(out.toFile())) {
      XSSFSheet sheet = wb.getSheet("sheet1");
      // c depends on nothing and leads, a depends on b and comes last; each forms its own module
      assertEquals(List.of(List.of("", "", "1", "2", "3"), List.of("1", "c.java", "(1)", "", "x"),
          List.of("2", "b.java", "x", "(2)", ""), List.of("3", "a.java", "", "x", "(3)")), rows(sheet));
      // Under -drhier each variable is its own module, so each diagonal cell gets all four thin
      // borders. The bottom-left cell (3,2) still carries the outer box's bottom and left edges
      // ("0011").
      assertEquals(List.of("1111", "1111", "1111", "0011"), List.of(borders(sheet, 1, 2), borders(sheet, 2, 3),
          borders(sheet, 3, 4), borders(sheet, 3, 2)));
    }
  }
}
