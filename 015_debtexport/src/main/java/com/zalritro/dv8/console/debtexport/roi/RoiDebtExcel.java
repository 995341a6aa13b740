/*
 * Builds a two-sheet XLSX workbook that sets each space's normalized measures against values
 * expected from project-wide base rates. process writes sheet1's header row. populateData then
 * fills one row per RoiDebtSpace with raw and normalized measures, plus formula columns for
 * expected and extra values. drawSummaryRows adds filter-aware totals and ratios below the data,
 * and populateSheet2 writes the project totals and base rates that sheet1's formulas point at.
 * Every column letter in a formula comes from computeChar, and a type only gets measure cells when
 * it is BF, BC, CF or CC.
 */
package com.zalritro.dv8.console.debtexport.roi;

import com.zalritro.dv8.console.debtexport.content.OfficeCellStyle;

import gnu.trove.map.TObjectDoubleMap;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RoiDebtExcel {

    /**
     * Columns A to C hold the name, size and normalized size, so the first type's raw/normalized
     * pair starts at column D.
     */
    private static final int MEASURE_COLUMN_STARTINDEX = 3;
    /**
     * Zero-based sheet2 row of the first base-rate row; formulas add one for Excel's 1-based rows,
     * so the first type's rate is sheet2!B4.
     */
    private static final int BASE_ROW_STARTINDEX = 3;
    private static final int THIRD_COLUMN_INDEX = 2;
    private static final String EXP_BF = "Norm. Exp. TargetChangeCount";
    private static final String EXP_BC = "Norm. Exp. TargetChurn";
    private static final String EXP_CF = "Norm. Exp. ChangeCount";
    private static final String EXP_CC = "Norm. Exp. ChangeChurn";
    private static final String EXTRA_BF = "Norm. Extra TargetChangeCount";
    private static final String EXTRA_BC = "Norm. Extra TargetChurn";
    private static final String EXTRA_CF = "Norm. Extra ChangeCount";
    private static final String EXTRA_CC = "Norm. Extra ChangeChurn";
    private static final String PROJ_TOT_NAME = "Project Total";
    private static final String SIZE_NAME = "FileCount";
    private static final String TOT_BF = "TargetChangeCount";
    private static final String TOT_BC = "TargetChurn";
    private static final String TOT_CF = "ChangeCount";
    private static final String TOT_CC = "ChangeChurn";
    private static final String BASE_BF = "Base Defect Rates";
    private static final String BASE_BC = "Base Defect Loc/file";
    private static final String BASE_CF = "Base Change Rates";
    private static final String BASE_CC = "Base Loc/file";

    public Workbook process(TObjectDoubleMap<String> projTotal, List<String> listTypes, StringBuilder builder, List<RoiDebtSpace> debtSpaces) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        OfficeCellStyle ocs = new OfficeCellStyle(workbook);
        XSSFSheet sheet1 = workbook.createSheet("sheet1");
        XSSFSheet sheet2 = workbook.createSheet("sheet2");
        XSSFRow row = sheet1.createRow(0);
        // Names are split on a comma plus any following whitespace. The per-type headers start
        // right after them, so they sit over the expected and extra columns only when the builder
        // holds 3 + 2×types names (7 for two types, which puts the expected headers at H and I).
        String[] rowHeaders = builder.toString().split(",\\s*");
        for (int i = 0; i < rowHeaders.length; i++) {
            row.createCell(i).setCellValue(rowHeaders[i]);
        }
        int colIndex = rowHeaders.length;
        for (String type : listTypes) {
            if (type.equals("BF")) {
                row.createCell(colIndex).setCellValue(EXP_BF);
                // The extra header goes listTypes.size() columns right of its expected header,
                // matching the extra block that populateData writes after the expected block.
                row.createCell(colIndex + listTypes.size()).setCellValue(EXTRA_BF);
            } else if (type.equals("BC")) {
                row.createCell(colIndex).setCellValue(EXP_BC);
                row.createCell(colIndex + listTypes.size()).setCellValue(EXTRA_BC);
            } else if (type.equals("CF")) {
                row.createCell(colIndex).setCellValue(EXP_CF);
                row.createCell(colIndex + listTypes.size()).setCellValue(EXTRA_CF);
            } else if (type.equals("CC")) {
                row.createCell(colIndex).setCellValue(EXP_CC);
                row.createCell(colIndex + listTypes.size()).setCellValue(EXTRA_CC);
            }
            // Advanced even for an unmatched type, so later types keep their positions.
            colIndex++;
        }
        // Applies the bold border style to each header cell from A up to the last one written.
        for (int i = 0; i < row.getLastCellNum(); i++) {
            row.getCell(i).setCellStyle(ocs.getBoldBorderStyle());
        }
        // Returns the first row after the data and the first column after the extra block; 3
        // spaces and 2 types give (4, 11).
        Pair<Integer, Integer> range = populateData(listTypes, debtSpaces, sheet1, ocs);
        int roiRowIndex = range.getLeft();
        int roiColIndex = range.getRight();
        // The filter spans the header row and all data rows, from column B to the last extra
        // column, leaving column A out. With no spaces it shrinks to row 0, columns B and C.
        sheet1.setAutoFilter(new CellRangeAddress(0, roiRowIndex - 1,
                1, roiColIndex - 1));
        // The summary rows depend on this filter, because their SUBTOTAL formulas skip the rows it
        // hides.
        drawSummaryRows(roiRowIndex, listTypes, debtSpaces, sheet1, ocs);
        populateSheet2(projTotal, listTypes, sheet2, ocs);
        return workbook;
    }

    /**
     * Writes one row per space, starting at row index 1 (Excel row 2). Each row has name and sizes
     * in A to C, a raw/normalized pair per type from D, then one expected and one extra formula
     * column per type. With n types the pairs end at column 2+2n, the expected block starts at
     * 3+2n and the extra block at 3+3n.
     */
    private Pair<Integer, Integer> populateData(List<String> listTypes, List<RoiDebtSpace> debtSpaces, XSSFSheet sheet1, OfficeCellStyle ocs) {
        int roiRowIndex = 1;
        int measureColIndex = MEASURE_COLUMN_STARTINDEX;
        for (int i = 0; i < debtSpaces.size(); i++) {
            XSSFRow row = sheet1.createRow(roiRowIndex);
            RoiDebtSpace space = debtSpaces.get(i);
            row.createCell(0).setCellValue(space.getName());
            row.getCell(0).setCellStyle(ocs.getBorderStyle());
            row.createCell(1).setCellValue(space.RoiSpaceSize);
            row.createCell(THIRD_COLUMN_INDEX).setCellValue(space.normSize);
            row.getCell(1).setCellStyle(ocs.getBoderNumberStyle());
            row.getCell(THIRD_COLUMN_INDEX).setCellStyle(ocs.getBoderNumberStyle());
            // Reset for each row so every space uses the same column layout.
            measureColIndex = MEASURE_COLUMN_STARTINDEX;
            for (int j = 0; j < listTypes.size(); j++) {
                String type = listTypes.get(j);
                XSSFCell cell1 = row.createCell(measureColIndex);
                measureColIndex++;
                XSSFCell cell2 = row.createCell(measureColIndex);
                cell1.setCellStyle(ocs.getYellowBgBorderNumberStyle());
                cell2.setCellStyle(ocs.getYellowBgBorderNumberStyle());
                // cell1 gets the raw measure and cell2 the normalized one; an unmatched type
                // leaves both cells styled but empty.
                if (type.equals("BF")) {
                    cell1.setCellValue(space.currentDefects);
                    cell2.setCellValue(space.normDefects);
                } else if (type.equals("BC")) {
                    cell1.setCellValue(space.totLocDefect);
                    cell2.setCellValue(space.normLocDefect);
                } else if (type.equals("CF")) {
                    cell1.setCellValue(space.currentChanges);
                    cell2.setCellValue(space.normChanges);
                } else if (type.equals("CC")) {
                    cell1.setCellValue(space.totLocChanged);
                    cell2.setCellValue(space.normLocChanged);
                }
                measureColIndex++;
            }
            for (int j = 0; j < listTypes.size(); j++) {
                String type = listTypes.get(j);
                XSSFCell cell = row.createCell(measureColIndex);
                // indexOf returns the first match, which equals j unless a type appears twice in
                // the list.
                int index = listTypes.indexOf(type);
                int baseRowIndex = BASE_ROW_STARTINDEX + index;
                // Expected value = normalized size × the type's base rate on sheet2; for the first
                // space and first type this is C2*sheet2!B4.
                cell.setCellFormula(String.format("C%d*sheet2!B%d", roiRowIndex +1 ,baseRowIndex +1) );
                cell.setCellStyle(ocs.getlGreenBgBorderNumberStyle());
                measureColIndex++;
            }
            for (int j = 0; j < listTypes.size(); j++) {
                String type = listTypes.get(j);
                XSSFCell cell = row.createCell(measureColIndex);
                int index = listTypes.indexOf(type);
                // Steps back over the expected block to reach this type's own expected column.
                int expIndex = measureColIndex - listTypes.size();
                // Normalized column of this type's pair, so the first type lands on E, giving E2-H2.
                int normIndex = MEASURE_COLUMN_STARTINDEX + index * 2 + 1;
                // Extra = normalized measure minus expected value, both taken from the same sheet
                // row.
                cell.setCellFormula(String.format("%c%d-%c%d", computeChar(normIndex) ,roiRowIndex +1, computeChar(expIndex), roiRowIndex +1) );
                cell.setCellStyle(ocs.getlBlueBgBorderNumberStyle());
                measureColIndex++;
            }
            roiRowIndex++;
        }
        // At this point roiRowIndex is debtSpaces.size() + 1 and measureColIndex is 3 + 4n.
        return Pair.of(roiRowIndex, measureColIndex);
    }

    /**
     * Adds four summary rows, with two blank rows between them and the data: DSM Total,
     * Percentage, Savings and Debt Percentage. The data always fills Excel rows 2 to
     * debtSpaces.size() + 1, which is the range each SUBTOTAL covers.
     */
    private void drawSummaryRows(int roiRowIndex, List<String> listTypes,
            List<RoiDebtSpace> debtSpaces, XSSFSheet sheet1, OfficeCellStyle ocs) {
        //first summary row index 
        int roiTotalIndex = roiRowIndex + 2;
        XSSFRow row = sheet1.createRow(roiTotalIndex);
        row.createCell(1).setCellValue("DSM Total");
        row.getCell(1).setCellStyle(ocs.getBoldStyle());
        // SUBTOTAL with function 9 sums only the rows the autofilter leaves visible, so every
        // total follows the current filter.
        row.createCell(THIRD_COLUMN_INDEX).setCellFormula(String.format("SUBTOTAL(9,C2:C%d)", debtSpaces.size() + 1 ));
        row.getCell(THIRD_COLUMN_INDEX).setCellStyle(ocs.getNumberStyle());
        for (int j = 0; j < listTypes.size(); j++) {
            int measureColIndex = MEASURE_COLUMN_STARTINDEX;
            int normIndex = measureColIndex + j * 2 + 1;
            char colName = computeChar(normIndex);
            // Only the normalized column of each pair gets a total; raw columns stay blank in this
            // row.
            row.createCell(normIndex).setCellFormula(String.format("SUBTOTAL(9,%c2:%c%d)", colName, colName, debtSpaces.size() + 1));
            row.getCell(normIndex).setCellStyle(ocs.getNumberStyle());
        }
        //expected summary and extra summary
        int expIndex = MEASURE_COLUMN_STARTINDEX + listTypes.size() * 2;
        for (int j = 0; j < listTypes.size(); j++) {
            char colName = computeChar(expIndex);
            row.createCell(expIndex).setCellFormula(String.format("SUBTOTAL(9,%c2:%c%d)", colName, colName, debtSpaces.size() + 1));
            row.getCell(expIndex).setCellStyle(ocs.getNumberStyle());
            // The extra column of the same type sits listTypes.size() columns to the right of its
            // expected column.
            int extraIndex = expIndex + listTypes.size();
            colName = computeChar(extraIndex);
            row.createCell(extraIndex).setCellFormula(String.format("SUBTOTAL(9,%c2:%c%d)", colName, colName, debtSpaces.size() + 1));
            row.getCell(extraIndex).setCellStyle(ocs.getoGreenBgNumberStyle());
            expIndex++;
        }
        int percentIndex = roiTotalIndex + 1;
        row = sheet1.createRow(percentIndex);
        row.createCell(1).setCellValue("Percentage");
        row.getCell(1).setCellStyle(ocs.getBoldStyle());
        // Share of the project's file count held by the visible spaces: the normalized size total
        // divided by sheet2!B2.
        row.createCell(THIRD_COLUMN_INDEX).setCellFormula(String.format("C%d/sheet2!B2", roiTotalIndex + 1));
        row.getCell(THIRD_COLUMN_INDEX).setCellStyle(ocs.getBoldDecimalStyle());
        for (int j = 0; j < listTypes.size(); j++) {
            int measureColIndex = MEASURE_COLUMN_STARTINDEX;
            int normIndex = measureColIndex + j * 2 + 1;
            char colName = computeChar(normIndex);
            // sheet2 stores type j's project total in column C + j of row 2, so the second type's
            // total is sheet2!D2.
            char totalName = computeChar(2 + j);
            row.createCell(normIndex).setCellFormula(String.format("%c%d/sheet2!%c2", colName, roiTotalIndex + 1, totalName));
            row.getCell(normIndex).setCellStyle(ocs.getBoldDecimalStyle());
        }
        int savingIndex = percentIndex + 1;
        row = sheet1.createRow(savingIndex);
        row.createCell(1).setCellValue("Savings");
        row.getCell(1).setCellStyle(ocs.getBoldStyle());
        expIndex = MEASURE_COLUMN_STARTINDEX + listTypes.size() * 2;
        for (int j = 0; j < listTypes.size(); j++) {
            int normIndex = MEASURE_COLUMN_STARTINDEX + j * 2 + 1; 
            char normName = computeChar(normIndex);
            char expName = computeChar(expIndex);
            // Savings go under the expected columns as normalized total minus expected total. With
            // two types the first is E{r}-H{r}, where r is the DSM Total row.
            row.createCell(expIndex).setCellFormula(String.format("%c%d-%c%d", normName , roiTotalIndex + 1, expName , roiTotalIndex + 1));
            row.getCell(expIndex).setCellStyle(ocs.getoGreenBgNumberStyle());
            expIndex++;
        }
        int debtIndex = savingIndex +1;
        row = sheet1.createRow(debtIndex);
        row.createCell(1).setCellValue("Debt Percentage");
        row.getCell(1).setCellStyle(ocs.getBoldStyle());
        expIndex = MEASURE_COLUMN_STARTINDEX + listTypes.size() * 2;
        for (int j = 0; j < listTypes.size(); j++) {
           char debtName = computeChar(expIndex); 
           char totalName = computeChar(2 + j);
           // Divides each saving by the same type's project total on sheet2.
           row.createCell(expIndex).setCellFormula(String.format("%c%d/sheet2!%c2", debtName, savingIndex +1, totalName));
           row.getCell(expIndex).setCellStyle(ocs.getBoldDecimalStyle());
           expIndex ++;
        }
    }

    /**
     * Row 1 of sheet2 holds headers and row 2 the project totals: file count in B, then one type
     * per column from C. Base-rate rows start at row 4, one per type, and row 3 stays empty. Base
     * rates have to sit at BASE_ROW_STARTINDEX + index, because populateData's expected formulas
     * point at those rows.
     */
    private void populateSheet2(TObjectDoubleMap<String> projTotal, List<String> listTypes, XSSFSheet sheet2, OfficeCellStyle ocs) {
        int measureColIndex = 2;
        XSSFRow row1 = sheet2.createRow(0);
        XSSFRow row2 = sheet2.createRow(1);
        row2.createCell(0).setCellValue(PROJ_TOT_NAME);
        row2.getCell(0).setCellStyle(ocs.getBoldStyle());
        row1.createCell(1).setCellValue(SIZE_NAME);
        row1.getCell(1).setCellStyle(ocs.getBoldStyle());
        // The file count is read from projTotal under "SIZE"; each type's total is read under its
        // own code ("BF", "BC", "CF", "CC").
        row2.createCell(1).setCellValue(projTotal.get("SIZE"));
        row2.getCell(1).setCellStyle(ocs.getNumberStyle());
        int baseRowIndex = BASE_ROW_STARTINDEX;
        for (String type : listTypes) {
            XSSFRow baseRow = sheet2.createRow(baseRowIndex);
            if (type.equals("BF")) {
                row1.createCell(measureColIndex).setCellValue(TOT_BF);
                row2.createCell(measureColIndex).setCellValue(projTotal.get("BF"));
                baseRow.createCell(0).setCellValue(BASE_BF);
            } else if (type.equals("BC")) {
                row1.createCell(measureColIndex).setCellValue(TOT_BC);
                row2.createCell(measureColIndex).setCellValue(projTotal.get("BC"));
                baseRow.createCell(0).setCellValue(BASE_BC);
            } else if (type.equals("CF")) {
                row1.createCell(measureColIndex).setCellValue(TOT_CF);
                row2.createCell(measureColIndex).setCellValue(projTotal.get("CF"));
                baseRow.createCell(0).setCellValue(BASE_CF);
            } else if (type.equals("CC")) {
                row1.createCell(measureColIndex).setCellValue(TOT_CC);
                row2.createCell(measureColIndex).setCellValue(projTotal.get("CC"));
                baseRow.createCell(0).setCellValue(BASE_CC);
            }
            baseRow.getCell(0).setCellStyle(ocs.getBoldStyle());
            row1.getCell(measureColIndex).setCellStyle(ocs.getBoldStyle());
            row2.getCell(measureColIndex).setCellStyle(ocs.getNumberStyle());
            int index = listTypes.indexOf(type);
            char colName = computeChar(2 + index);
            // Base rate = type total ÷ file count, so the first type's row gets C2/B2.
            baseRow.createCell(1).setCellFormula(String.format("%c2/B2", colName));
            baseRow.getCell(1).setCellStyle(ocs.getDecimalStyle());
            baseRowIndex++;
            measureColIndex++;
        }
    }

    /**
     * Turns a zero-based column index into one letter (0 → A, 4 → E). This only covers indices 0
     * to 25; with four types the highest index used is 18 (S).
     */
    private char computeChar(int i) {
        return (char) ('A' + i);
    }
}
