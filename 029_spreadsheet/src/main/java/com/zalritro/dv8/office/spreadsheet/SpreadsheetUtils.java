package com.zalritro.dv8.office.spreadsheet;

import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * Cell helpers for the sheets written by ExportSpreadsheetService.
 */
public final class SpreadsheetUtils {

	private SpreadsheetUtils() {

	}

	// Returns the cell at the column index, creating it when the row has none yet, so that a
	// value or style written earlier is kept
	public static XSSFCell cellInRow(XSSFRow row, int columnIndex) {
		return (XSSFCell) CellUtil.getCell(row, columnIndex);
	}
}
