/*
 * Builds a one-sheet XLSX workbook: a header row, one row per cost space with its name, file count
 * and selected measures, a project total row, and formula columns giving each row's share of that
 * total. process writes the headers, then populateData fills rows 1 to n, then drawSummaryRows
 * writes the total row and adds the percent formulas into those data rows with getRow, so the data
 * rows must be created first. Measure columns follow the order of listTypes throughout.
 */
package com.zalritro.dv8.console.debtexport.issue;

import com.zalritro.dv8.console.debtexport.content.OfficeCellStyle;
import com.zalritro.dv8.constant.ArchIssueKey;

import gnu.trove.map.TObjectDoubleMap;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ArchIssueCostExcel {

	private static final String COMBINE_SUFFIX = "-All";
	private static final String PERCENT_FILE = ArchIssueKey.PERCENT_FILE_COUNT.getKey();
	private static final String PERCENT_BF = ArchIssueKey.PERCENT_BUG_COUNT.getKey();
	private static final String PERCENT_BC = ArchIssueKey.PERCENT_BUG_CHURN.getKey();
	private static final String PERCENT_CF = ArchIssueKey.PERCENT_CHANGE_COUNT.getKey();
	private static final String PERCENT_CC = ArchIssueKey.PERCENT_CHANGE_CHURN.getKey();

	public Workbook process(TObjectDoubleMap<String> projTotal, List<String> listTypes,
			StringBuilder builder, List<ArchIssueCostSpace> issueSpaces) {
		XSSFWorkbook wb = new XSSFWorkbook();

		OfficeCellStyle ocs = new OfficeCellStyle(wb);

		XSSFSheet sheet1 = wb.createSheet("sheet1");
		XSSFRow row = sheet1.createRow(0);
		XSSFCell cell = null;

		// The percent headers line up with the data only when this yields exactly two plus
		// listTypes.size() fields, since data measures start at column 2.
		String[] rowHeaders = builder.toString().split(",\\s*");
		for (int i = 0; i < rowHeaders.length; i++) {
			cell = row.createCell(i);
			cell.setCellValue(rowHeaders[i]);
		}
		cell = row.createCell(rowHeaders.length);
		cell.setCellValue(PERCENT_FILE);

		// Advances for every type, even one not matched below, keeping header positions in step
		// with populateData.
		int colIndex = rowHeaders.length + 1;
		for (String type : listTypes) {
			if (type.equals(IssueListType.BF.name())) {
				cell = row.createCell(colIndex);
				cell.setCellValue(PERCENT_BF);
			} else if (type.equals(IssueListType.BC.name())) {
				cell = row.createCell(colIndex);
				cell.setCellValue(PERCENT_BC);
			} else if (type.equals(IssueListType.CF.name())) {
				cell = row.createCell(colIndex);
				cell.setCellValue(PERCENT_CF);
			} else if (type.equals(IssueListType.CC.name())) {
				cell = row.createCell(colIndex);
				cell.setCellValue(PERCENT_CC);
			}
			colIndex++;
		}
		// getLastCellNum is one past the last index; every listTypes entry must be an
		// IssueListType name, or a skipped cell comes back null here.
		for (int i = 0; i < row.getLastCellNum(); i++) {
			cell = row.getCell(i);
			cell.setCellStyle(ocs.getBoldStyle());
		}

		populateData(issueSpaces, listTypes, sheet1, ocs);

		drawSummaryRows(issueSpaces, projTotal, listTypes, sheet1, ocs);

		return wb;
	}

	private void populateData(List<ArchIssueCostSpace> issueSpaces, List<String> listTypes,
			XSSFSheet sheet1, OfficeCellStyle ocs) {
		XSSFRow row;
		int issueRowIndex = 1;
		for (int i = 0; i < issueSpaces.size(); i++) {
			row = sheet1.createRow(issueRowIndex);
			ArchIssueCostSpace space = issueSpaces.get(i);
			XSSFCell cell = row.createCell(0);
			// Strips the suffix so the combined entry shows the bare issue type name; replace
			// removes every occurrence.
			cell.setCellValue(space.getName().replace(COMBINE_SUFFIX, ""));
			cell = row.createCell(1);
			cell.setCellValue(space.size);
			cell.setCellStyle(ocs.getNumberStyle());
			int measureColIndex = 2;
			for (int j = 0; j < listTypes.size(); j++) {
				String type = listTypes.get(j);
				cell = row.createCell(measureColIndex);
				cell.setCellStyle(ocs.getNumberStyle());
				if (type.equals(IssueListType.BF.name())) {
					cell.setCellValue(space.currentDefects);
				} else if (type.equals(IssueListType.BC.name())) {
					cell.setCellValue(space.totLocDefect);
				} else if (type.equals(IssueListType.CF.name())) {
					cell.setCellValue(space.currentChanges);
				} else if (type.equals(IssueListType.CC.name())) {
					cell.setCellValue(space.totLocChanged);
				}
				measureColIndex++;
			}
			issueRowIndex++;
		}
	}

	/**
	 * The total row goes at n+2, leaving row n+1 blank: with 3 spaces, data sits in sheet rows 2
	 * to 4, and totals in row 6. Formulas add 1 because POI rows are 0-based and sheet references
	 * 1-based, so the first file-share cell reads B2/B6.
	 */
	private void drawSummaryRows(List<ArchIssueCostSpace> issueSpaces, TObjectDoubleMap<String> projTotal, List<String> listTypes, XSSFSheet sheet1,
			OfficeCellStyle ocs) {
		// summary row
		int totalIndex = issueSpaces.size() + 2;
		XSSFRow row = sheet1.createRow(totalIndex);
		XSSFCell cell = row.createCell(0);
		cell.setCellValue(ArchIssueKey.PROJECT_TOTAL.getKey());
		cell.setCellStyle(ocs.getBoldStyle());
		cell = row.createCell(1);
		// A missing key yields the map's no-entry value rather than an error.
		cell.setCellValue(projTotal.get("SIZE"));
		cell.setCellStyle(ocs.getNumberStyle());
		int measureColIndex = 2;
		for (String type : listTypes) {
			cell = row.createCell(measureColIndex);
			cell.setCellStyle(ocs.getNumberStyle());
			if (type.equals(IssueListType.BF.name())) {
				cell.setCellValue(projTotal.get("BF"));
			} else if (type.equals(IssueListType.BC.name())) {
				cell.setCellValue(projTotal.get("BC"));
			} else if (type.equals(IssueListType.CF.name())) {
				cell.setCellValue(projTotal.get("CF"));
			} else if (type.equals(IssueListType.CC.name())) {
				cell.setCellValue(projTotal.get("CC"));
			}
			measureColIndex++;
		}
		XSSFCell sumCell;
		int percentRowIndex = 1;
		for (int i = 0; i < issueSpaces.size(); i++) {
			// Percent columns begin after name, size and one column per measure.
			int percentColIndex = 2 + listTypes.size();
			row = sheet1.getRow(percentRowIndex);
			// for file count
			sumCell = row.createCell(percentColIndex);
			sumCell.setCellFormula(String.format("B%d/B%d", percentRowIndex + 1,
					totalIndex + 1));
			sumCell.setCellStyle(ocs.getlBlueBgDecimalStyle());
			percentColIndex++;

			// for measures
			for (int j = 0; j < listTypes.size(); j++) {
				String type = listTypes.get(j);
				sumCell = row.createCell(percentColIndex);
				// indexOf finds the first match, so a repeated type would point every copy at the
				// same column.
				int index = listTypes.indexOf(type);
				int typeIndex = 2 + index;
				// Single letters only: index 2 gives 'C', and indexes past 25 give characters that
				// are not column letters.
				char colName = computeChar(typeIndex);
				sumCell.setCellFormula(String.format("%c%d/%c%d", colName,
						percentRowIndex + 1, colName, totalIndex + 1));
				sumCell.setCellStyle(ocs.getlBlueBgDecimalStyle());
				percentColIndex++;
			}
			percentRowIndex++;
		}
	}

	private char computeChar(int i) {
		return (char) (65 + i);
	}

}
