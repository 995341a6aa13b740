/*
 * Static helpers that draw the sheet's fixed layout: a header row and two label columns of 1-based
 * indices and names, a marked diagonal, and box borders around groups. Matrix coordinates are
 * shifted by ROW_OFFSET and COL_OFFSET so that matrix cell (0, 0) sits at sheet row 1, column 2.
 * drawLabels creates all rows, and the other methods fetch rows with getRow, so it has to run
 * first. Borders use the shared style map keyed by four-character side codes.
 */
package com.zalritro.dv8.office.spreadsheet;

import com.zalritro.dv8.geom.BoundingBox;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public final class StyleUtils {
	public static final int COL_OFFSET = 2;
	public static final int ROW_OFFSET = 1;

	// NOTE: Start index for col/rows starts at zero 
	private StyleUtils(){
		
	}

	// Draw index and name labels both row and cols
	public static void drawLabels(List<String> allItems, XSSFSheet sheet) {
		// Row 0 is the header; item i gets the label i + 1 in column i + 2.
		XSSFRow row = sheet.createRow(0);
		for (int i = 0; i < allItems.size(); i++) {
			// Set the index label in the column of item i
			row.createCell(i + COL_OFFSET).setCellValue(i + 1);
		}
		for (int i = 0; i < allItems.size(); i++) {
			// Set the index label and the item
			// name in the row of item i
			row = sheet.createRow(i + ROW_OFFSET);
			row.createCell(0).setCellValue(i + 1);
			row.createCell(1).setCellValue(allItems.get(i));
		}
	}

	// Draw diagonal cells
	public static void drawDiagonalCells(List<String> allItems, XSSFSheet sheet) {
		for (int i = 0; i < allItems.size(); i++) {
			// Mark each diagonal cell with its index
			XSSFRow row = sheet.getRow(i + ROW_OFFSET);
			// For item index 2, this writes "(3)" at row 3, column 4.
			row.createCell(i + COL_OFFSET).setCellValue(String.format("(%d)", i + 1));
		}
	}

	// Draw border cells around groups
	public static void drawGroupCells(BoundingBox space, XSSFSheet sheet,
			Map<String, XSSFCellStyle> borderStyles) {
		// A one-item box has to close on all four sides of one cell, which the edge methods would
		// split across calls.
		if (space.getWidth() == 1) {
			StyleUtils.drawSingleBorderCell(sheet, space, borderStyles);
		} else {
			StyleUtils.drawMultipleBorderCells(sheet, space, borderStyles);
		}
	}

	/**
	 * Each corner is styled twice, by two edges, and both calls pick the same two-sided code, so
	 * the order does not matter. For example, a box with left 1 and top 1 starts at sheet column
	 * 3, row 2.
	 */
	private static void drawMultipleBorderCells(XSSFSheet sheet,
			BoundingBox space, Map<String, XSSFCellStyle> borderStyles) {
		int startX = space.getLeft() + COL_OFFSET;
		int endX = space.getRight() + COL_OFFSET;
		int startY = space.getTop() + ROW_OFFSET;
		int endY = space.getBottom() + ROW_OFFSET;

		StyleUtils.drawTopBorderCells(startX, endX, startY, sheet, borderStyles);
		StyleUtils.drawRightBorderCells(startY, endY, endX, sheet, borderStyles);
		StyleUtils.drawBottomBorderCells(startX, endX, endY, sheet, borderStyles);
		StyleUtils.drawLeftBorderCells(startY, endY, startX, sheet, borderStyles);
	}

	private static void drawTopBorderCells(int startX, int endX, int startY, XSSFSheet sheet,
			Map<String, XSSFCellStyle> borderStyles) {
		XSSFRow row = sheet.getRow(startY);
		for (int cIndex = startX; cIndex <= endX; cIndex++) {
			XSSFCell cell = SpreadsheetUtils.cellInRow(row, cIndex);
			if (cIndex == startX) {
				cell.setCellStyle(borderStyles.get("1001"));
			} else if (cIndex == endX) {
				cell.setCellStyle(borderStyles.get("1100"));
			} else {
				cell.setCellStyle(borderStyles.get("1000"));
			}
		}
	}

	private static void drawRightBorderCells(int startY, int endY, int endX, XSSFSheet sheet,
			Map<String, XSSFCellStyle> borderStyles) {
		for (int rIndex = startY; rIndex <= endY; rIndex++) {
			XSSFRow row = sheet.getRow(rIndex);
			XSSFCell cell = SpreadsheetUtils.cellInRow(row, endX);
			if (rIndex == startY) {
				cell.setCellStyle(borderStyles.get("1100"));
			} else if (rIndex == endY) {
				cell.setCellStyle(borderStyles.get("0110"));
			} else {
				cell.setCellStyle(borderStyles.get("0100"));
			}
		}
	}

	private static void drawBottomBorderCells(int startX, int endX, int endY, XSSFSheet sheet,
			Map<String, XSSFCellStyle> borderStyles) {
		XSSFRow row = sheet.getRow(endY);
		for (int cIndex = startX; cIndex <= endX; cIndex++) {
			XSSFCell cell = SpreadsheetUtils.cellInRow(row, cIndex);
			if (cIndex == startX) {
				cell.setCellStyle(borderStyles.get("0011"));
			} else if (cIndex == endX) {
				cell.setCellStyle(borderStyles.get("0110"));
			} else {
				cell.setCellStyle(borderStyles.get("0010"));
			}
		}
	}

	private static void drawLeftBorderCells(int startY, int endY, int startX, XSSFSheet sheet,
			Map<String, XSSFCellStyle> borderStyles) {
		for (int rIndex = startY; rIndex <= endY; rIndex++) {
			XSSFRow row = sheet.getRow(rIndex);
			XSSFCell cell = SpreadsheetUtils.cellInRow(row, startX);

			if (rIndex == startY) {
				cell.setCellStyle(borderStyles.get("1001"));
			} else if (rIndex == endY) {
				cell.setCellStyle(borderStyles.get("0011"));
			} else {
				cell.setCellStyle(borderStyles.get("0001"));
			}
		}
	}

	/**
	 * Code "1111" puts a border on all four sides of the box's single cell.
	 */
	private static void drawSingleBorderCell(XSSFSheet sheet, BoundingBox space,
			Map<String, XSSFCellStyle> borderStyles) {
		int rIndex = space.getTop() + StyleUtils.ROW_OFFSET;
		XSSFRow row = sheet.getRow(rIndex);

		int cIndex = space.getLeft() + StyleUtils.COL_OFFSET;
		XSSFCell cell = SpreadsheetUtils.cellInRow(row, cIndex);
		cell.setCellStyle(borderStyles.get("1111"));
	}


}
