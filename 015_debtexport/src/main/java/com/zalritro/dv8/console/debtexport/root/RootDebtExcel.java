/*
 * Builds an Apache POI workbook that reports debt per space. sheet1 gets one row per RootDebtSpace
 * with its raw and normalized measures, followed by formula columns for expected value and extra
 * debt, then four summary rows. sheet2 holds the project totals and base rates that sheet1's
 * formulas point at. process writes sheet1's header and calls populateData, which returns the
 * first free row and column after the data block; those bounds set the autofilter and where
 * drawSummaryRows starts, and populateSheet2 runs last. Each type's position in listTypes fixes
 * its columns on sheet1 and its column and base row on sheet2, so all four methods must follow the
 * same order.
 */
package com.zalritro.dv8.console.debtexport.root;

import com.zalritro.dv8.console.debtexport.content.OfficeCellStyle;
import com.zalritro.dv8.constant.ArchRootDebtKey;
import com.zalritro.dv8.constant.ArchRootSummaryKey;

import gnu.trove.map.TObjectDoubleMap;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RootDebtExcel {
	/**
	 * Columns A–D (indexes 0–3) hold root index, name, DRSpace size and normalized size; the
	 * raw/normalized pairs start at column E.
	 */
	private static final int MEASURE_COLUMN_STARTINDEX = 4;
	/**
	 * Sheet2 row index of the first base rate (Excel row 4); the type at listTypes position k
	 * reads its base rate from sheet2!B(4+k).
	 */
	private static final int BASE_ROW_STARTINDEX = 3;
	/**
	 * Index 3 is column D, the normalized size that every expected-value formula multiplies and
	 * the total row sums.
	 */
	private static final int FOURTH_COLUMN_INDEX = 3;
	private static final String EXP_BF = ArchRootDebtKey.EXP_BF.getKey();
	private static final String EXP_BC = ArchRootDebtKey.EXP_BC.getKey();
	private static final String EXP_CF = ArchRootDebtKey.EXP_CF.getKey();
	private static final String EXP_CC = ArchRootDebtKey.EXP_CC.getKey();
	/**
	 * Header labels for the extra-debt columns, each written listTypes.size() columns to the right
	 * of the matching expected header.
	 */
	private static final String EXTRA_BF = "Norm. Extra TargetChangeCount";
	private static final String EXTRA_BC = "Norm. Extra TargetChurn";
	private static final String EXTRA_CF = "Norm. Extra ChangeCount";
	private static final String EXTRA_CC = "Norm. Extra ChangeChurn";
	private static final String PROJ_TOT_NAME = "Project Total";
	private static final String SIZE_NAME = ArchRootSummaryKey.SIZE_NAME.getKey();
	private static final String TOT_BF = ArchRootSummaryKey.TOT_BF.getKey();
	private static final String TOT_BC = ArchRootSummaryKey.TOT_BC.getKey();
	private static final String TOT_CF = ArchRootSummaryKey.TOT_CF.getKey();
	private static final String TOT_CC = ArchRootSummaryKey.TOT_CC.getKey();
	/**
	 * Labels written in column A of sheet2's base-rate rows.
	 */
	private static final String BASE_BF = "Base Defect Rates";
	private static final String BASE_BC = "Base Defect Loc/file";
	private static final String BASE_CF = "Base Change Rates";
	private static final String BASE_CC = "Base Loc/file";

	public Workbook process(TObjectDoubleMap<String> projTotal, List<String> listTypes, StringBuilder builder, List<RootDebtSpace> debtSpaces) {
		XSSFWorkbook workbook = new XSSFWorkbook();
		OfficeCellStyle ocs = new OfficeCellStyle(workbook);
		XSSFSheet sheet1 = workbook.createSheet("sheet1");
		XSSFSheet sheet2 = workbook.createSheet("sheet2");
		// create first row header aka headline
		XSSFRow row = sheet1.createRow(0);
		// Header names come from the builder's comma-separated text, with whitespace after each
		// comma dropped; they fill columns from A, and the expected/extra headers start right
		// after them.
		String[] rowHeaders = builder.toString().split(",\\s*");
		for (int i = 0; i < rowHeaders.length; i++) {
			row.createCell(i).setCellValue(rowHeaders[i]);
		}
		// compute second part of header aka measure type in counting order
		int colIndex = rowHeaders.length;
		// Each type's expected header goes at colIndex and its extra header listTypes.size()
		// further right; with 12 builder headers and two types, expected headers land in 12 and 13
		// and extra headers in 14 and 15.
		for (String type : listTypes) {
			if (type.equals("BF")) {
				row.createCell(colIndex).setCellValue(EXP_BF);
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
			colIndex++;
		}
		// dispaly the header style
		for (int i = 0; i < row.getLastCellNum(); i++) {
			// getLastCellNum is one past the last created header cell, so the loop styles every
			// header column up to it.
			row.getCell(i).setCellStyle(ocs.getBoldBorderStyle());
		}
		// populate raw data
		Pair<Integer, Integer> range = populateData(listTypes, debtSpaces, sheet1, ocs);


		// Left is debtSpaces.size() + 1, the first row after the data; right is 4 + 4 × types, the
		// first column after the extra block.
		final int roiRowIndex = range.getLeft();
		final int roiColIndex = range.getRight();
		// open autofilter
		sheet1.setAutoFilter(new CellRangeAddress(0, roiRowIndex - 1, 1, roiColIndex - 1));
		// add summary rows
		drawSummaryRows(roiRowIndex, listTypes, debtSpaces, sheet1, ocs);
		// put projecttotal
		populateSheet2(projTotal, listTypes, sheet2, ocs);
		return workbook;
	}

	/**
	 * Writes rows 1..n, each with the four fixed columns and then three blocks, each
	 * listTypes.size() wide, laid out in listTypes order. Example with [BF, CF] on row index 1:
	 * E–H hold current defects, normalized defects, current changes and normalized changes; I =
	 * D2*sheet2!B4 and J = D2*sheet2!B5; K = F2-I2 and L = H2-J2. The returned pair is (n + 1, 12)
	 * for this case.
	 */
	private Pair<Integer, Integer> populateData(List<String> listTypes, List<RootDebtSpace> debtSpaces, XSSFSheet sheet1, OfficeCellStyle ocs) {
		int rootRowIndex = 1; // this index is the row index of XSSF sheet, not for drawSummaryRows method
		int measureColIndex = MEASURE_COLUMN_STARTINDEX;
		for (int i = 0; i < debtSpaces.size(); i++) {
			XSSFRow row = sheet1.createRow(rootRowIndex);
			RootDebtSpace space = debtSpaces.get(i);
			// put data raw
			row.createCell(0).setCellValue(space.getRootIndex());
			row.createCell(1).setCellValue(space.getName());
			row.getCell(0).setCellStyle(ocs.getBorderStyle());
			row.getCell(1).setCellStyle(ocs.getBorderStyle());
			row.createCell(2).setCellValue(space.DRSpaceSize);
			row.createCell(FOURTH_COLUMN_INDEX).setCellValue(space.normSize);
			row.getCell(2).setCellStyle(ocs.getBoderNumberStyle());
			row.getCell(FOURTH_COLUMN_INDEX).setCellStyle(ocs.getBoderNumberStyle());
			// define batch
			measureColIndex = MEASURE_COLUMN_STARTINDEX;
			for (int j = 0; j < listTypes.size(); j++) {
				String type = listTypes.get(j);
				XSSFCell cell1 = row.createCell(measureColIndex);
				measureColIndex++;
				XSSFCell cell2 = row.createCell(measureColIndex);
				cell1.setCellStyle(ocs.getYellowBgBorderNumberStyle());
				cell2.setCellStyle(ocs.getYellowBgBorderNumberStyle());
				// A type other than the four known codes leaves both cells styled but empty.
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
			// expected value is normSize * base value, the base value is taken from
			// the project level statistics on sheet2.
			for (int j = 0; j < listTypes.size(); j++) {
				String type = listTypes.get(j);
				XSSFCell cell = row.createCell(measureColIndex);
				// indexOf returns the first position of the type, so a repeated type points at the
				// first occurrence's base row.
				int index = listTypes.indexOf(type);
				// rowIndex+1 to make it is a real row index in sheet, row index 0 is header.
				// example: rowIndex value is 1, cell value "D2"
				int baseRowIndex = BASE_ROW_STARTINDEX + index;
				cell.setCellFormula(String.format("D%d*sheet2!B%d", rootRowIndex + 1, baseRowIndex + 1));
				cell.setCellStyle(ocs.getlGreenBgBorderNumberStyle());
				measureColIndex++;
			}
			// the third one shows the difference between the normalized measured value
			// and expected value. we call this difference "extra debt" for a project
			for (int j = 0; j < listTypes.size(); j++) {
				String type = listTypes.get(j);
				XSSFCell cell = row.createCell(measureColIndex);
				int index = listTypes.indexOf(type);
				// The expected block is exactly listTypes.size() wide, so this type's expected
				// column sits that many columns to the left.
				int expIndex = measureColIndex - listTypes.size();
				// The normalized value is the second cell of each pair, at 4 + 2k + 1: k = 0 gives
				// F and k = 1 gives H.
				int normIndex = MEASURE_COLUMN_STARTINDEX + 2 * index + 1;
				cell.setCellFormula(String.format("%c%d-%c%d", computeChar(normIndex),
						rootRowIndex + 1, computeChar(expIndex), rootRowIndex + 1));
				cell.setCellStyle(ocs.getlBlueBgBorderNumberStyle());
				measureColIndex++;
			}
			rootRowIndex++;
		}
		return Pair.of(rootRowIndex, measureColIndex);
	}

	/**
	 * Writes four rows below the data, leaving one blank row after it: totals, percentages of the
	 * project totals, savings and debt percentage. rootRowIndex is the first row after the data,
	 * as returned by populateData. Example with 3 spaces and [BF, CF]: rootRowIndex is 4, so
	 * totals go in Excel row 7, percentages in row 8, savings in row 9 and debt percentage in row
	 * 10.
	 */
	private void drawSummaryRows(int rootRowIndex, List<String> listTypes, List<RootDebtSpace> debtSpaces, XSSFSheet sheet1, OfficeCellStyle ocs) {
		// summary rows start two rows below the data
		final int rootTotalIndex = rootRowIndex + 2;
		// total row uses SUBTOTAL(9, range), i.e. the sum of the visible rows
		XSSFRow row = sheet1.createRow(rootTotalIndex);
		row.createCell(1).setCellValue("DRSpace Total");
		row.getCell(1).setCellStyle(ocs.getBoldStyle());
		// D2:D(n+1) covers exactly the n data rows, for example D2:D4 for 3 spaces.
		row.createCell(FOURTH_COLUMN_INDEX).setCellFormula(String.format("SUBTOTAL(9,D2:D%d)", debtSpaces.size() + 1));
		row.getCell(FOURTH_COLUMN_INDEX).setCellStyle(ocs.getNumberStyle());
		// norm columns start from index 5, every second column
		for (int j = 0; j < listTypes.size(); j++) {
			int measureColIndex = MEASURE_COLUMN_STARTINDEX;
			int normIndex = measureColIndex + 2 * j + 1;
			char colName = computeChar(normIndex);
			// Sums only the normalized column of each pair, for example F and H for two types; the
			// raw columns get no total.
			row.createCell(normIndex).setCellFormula(String.format("SUBTOTAL(9,%c2:%c%d)", colName, colName, debtSpaces.size() + 1));
			row.getCell(normIndex).setCellStyle(ocs.getNumberStyle());
		}
		// expected columns follow the measure columns
		int expIndex = MEASURE_COLUMN_STARTINDEX + 2 * listTypes.size();
		for (int j = 0; j < listTypes.size(); j++) {
			char colName = computeChar(expIndex);
			row.createCell(expIndex).setCellFormula(String.format("SUBTOTAL(9,%c2:%c%d)", colName, colName, debtSpaces.size() + 1));
			row.getCell(expIndex).setCellStyle(ocs.getNumberStyle());
			// follow after them are extra columns.
			int extraIndex = expIndex + listTypes.size();
			colName = computeChar(extraIndex);
			row.createCell(extraIndex).setCellFormula(String.format("SUBTOTAL(9,%c2:%c%d)", colName, colName, debtSpaces.size() + 1));
			row.getCell(extraIndex).setCellStyle(ocs.getoGreenBgNumberStyle());
			expIndex++;
		}
		// generate next row for percentage row operation
		int percentIndex = rootTotalIndex + 1;
		row = sheet1.createRow(percentIndex);
		row.createCell(1).setCellValue("Percentage");
		row.getCell(1).setCellStyle(ocs.getBoldStyle());
		// Divides the normalized-size total by the project size in sheet2!B2.
		row.createCell(FOURTH_COLUMN_INDEX).setCellFormula(String.format("D%d/sheet2!B2", rootTotalIndex + 1));
		row.getCell(FOURTH_COLUMN_INDEX).setCellStyle(ocs.getBoldDecimalStyle());
		// norm columns start from index 5, every second column
		for (int j = 0; j < listTypes.size(); j++) {
			int measureColIndex = MEASURE_COLUMN_STARTINDEX;
			int normIndex = measureColIndex + 2 * j + 1;
			char colName = computeChar(normIndex);
			// Sheet2 keeps the project total for type j in column C+j of row 2, which is why the
			// index is offset by 2.
			char totalName = computeChar(2 + j);
			row.createCell(normIndex).setCellFormula(String.format("%c%d/sheet2!%c2", colName, rootTotalIndex + 1, totalName));
			row.getCell(normIndex).setCellStyle(ocs.getBoldDecimalStyle());
		}

		// next row index fot saving and generate rows accordingly
		int savingIndex = percentIndex + 1;
		row = sheet1.createRow(savingIndex);
		row.createCell(1).setCellValue("Savings");
		row.getCell(1).setCellStyle(ocs.getBoldStyle());
		// Savings go under the expected columns and equal the normalized total minus the expected
		// total; with 3 spaces and two types, I9 = F7-I7 and J9 = H7-J7.
		expIndex = MEASURE_COLUMN_STARTINDEX + 2 * listTypes.size();
		for (int j = 0; j < listTypes.size(); j++) {
			int normIndex = MEASURE_COLUMN_STARTINDEX + 2 * j + 1;
			char normName = computeChar(normIndex);
			char expName = computeChar(expIndex);
			row.createCell(expIndex).setCellFormula(String.format("%c%d-%c%d", normName, rootTotalIndex + 1, expName, rootTotalIndex + 1));
			row.getCell(expIndex).setCellStyle(ocs.getoGreenBgNumberStyle());
			expIndex++;
		}

		// generate debt percentage following savings row
		int debtIndex = savingIndex + 1;
		row = sheet1.createRow(debtIndex);
		row.createCell(1).setCellValue("Debt Percentage");
		row.getCell(1).setCellStyle(ocs.getBoldStyle());
		expIndex = MEASURE_COLUMN_STARTINDEX + 2 * listTypes.size();
		for (int j = 0; j < listTypes.size(); j++) {
			char debtName = computeChar(expIndex);
			char totalName = computeChar(2 + j);
			// Divides each savings cell by that type's project total; in the example above, I10 =
			// I9/sheet2!C2.
			row.createCell(expIndex).setCellFormula(String.format("%c%d/sheet2!%c2", debtName, savingIndex + 1, totalName));
			row.getCell(expIndex).setCellStyle(ocs.getBoldDecimalStyle());
			expIndex++;
		}
	}

	/**
	 * Sheet rows: 1 holds headers, 2 holds project size and per-type totals, 3 stays empty, and
	 * from 4 there is one base rate per type. populateData's formulas depend on these positions
	 * through BASE_ROW_STARTINDEX.
	 */
	private void populateSheet2(TObjectDoubleMap<String> projTotal, List<String> listTypes, XSSFSheet sheet2, OfficeCellStyle ocs) {
		// table head for project total
		XSSFRow row1 = sheet2.createRow(0);
		// project summary
		XSSFRow row2 = sheet2.createRow(1);
		row2.createCell(0).setCellValue("Project Total");
		row2.getCell(0).setCellStyle(ocs.getBoldStyle());
		// first column is always project size
		row1.createCell(1).setCellValue(SIZE_NAME);
		row1.getCell(1).setCellStyle(ocs.getBoldStyle());
		// Project size is read under the key "SIZE", and each type's total under its own type
		// code.
		row2.createCell(1).setCellValue(projTotal.get("SIZE"));
		row2.getCell(1).setCellStyle(ocs.getNumberStyle());
		// Per-type totals fill columns C onward in listTypes order, the same columns the
		// percentage formulas on sheet1 refer to.
		int measureColIndex = 2;
		int baseRowIndex = BASE_ROW_STARTINDEX;
		// Each type also gets its own base row, so sheet2 row index 3+k belongs to the type at
		// position k.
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
			// The base rate is the type's project total over the project size; a first-type total
			// of 40 with size 200 gives C2/B2 = 0.2, so a space with normalized size 10 is
			// expected to have 2.
			baseRow.createCell(1).setCellFormula(String.format("%c2/B2", colName));
			baseRow.getCell(1).setCellStyle(ocs.getDecimalStyle());
			baseRowIndex++;
			measureColIndex++;
		}
	}

	/**
	 * compute Column name according to column index
	 */
	private char computeChar(int i) {
		// Adds the index to code 65, so 0 gives 'A', 3 gives 'D' and 5 gives 'F'; a single
		// character is returned, so only indexes 0–25 map to column letters.
		final int baseI = 65;
		return (char) (baseI + i);
	}
}
