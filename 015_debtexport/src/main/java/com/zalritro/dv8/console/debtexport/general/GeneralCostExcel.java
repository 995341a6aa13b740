/*
 * Writes a single-sheet XLSX report: a bold header row, one row per cost space with its size and
 * measure totals, a project-total row after a blank row, and per-space ratio formulas dividing
 * each value by the project total. process builds headers and then calls populateData before
 * drawSummaryRows, which appends formula cells to the rows populateData created, so that order is
 * required. Columns are laid out as name, size, one column per entry of listTypes, then the ratio
 * columns in the same order.
 */
package com.zalritro.dv8.console.debtexport.general;

import com.zalritro.dv8.console.debtexport.content.OfficeCellStyle;
import com.zalritro.dv8.constant.ArchIssueKey;

import gnu.trove.map.TObjectDoubleMap;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GeneralCostExcel {

	private final static String COMBINE_SUFFIX = "-All";
	private final static String PERCENT_FILE = ArchIssueKey.PERCENT_FILE_COUNT.getKey();
	private final static String PERCENT_BF = ArchIssueKey.PERCENT_BUG_COUNT.getKey();
	private final static String PERCENT_BC = ArchIssueKey.PERCENT_BUG_CHURN.getKey();
	private final static String PERCENT_CF = ArchIssueKey.PERCENT_CHANGE_COUNT.getKey();
	private final static String PERCENT_CC = ArchIssueKey.PERCENT_CHANGE_CHURN.getKey();

	public Workbook process(TObjectDoubleMap<String> projTotal, List<String> listTypes, StringBuilder builder,
			List<GeneralCostSpace> issueSpaces) {

		XSSFWorkbook workbook = new XSSFWorkbook();
		OfficeCellStyle ocs = new OfficeCellStyle(workbook);

		XSSFSheet sheet1 = workbook.createSheet("sheet1");

		// create first row
		XSSFRow row = sheet1.createRow(0);

		// Headers come from the comma-separated builder text with spaces after commas dropped;
		// they line up with the data only if it yields a name, a size and one header per listTypes
		// entry, in that order.
		String[] rowHeaders = builder.toString().split(",\\s*");

		for (int i = 0; i < rowHeaders.length; i++) {
			row.createCell(i).setCellValue(rowHeaders[i]);
		}

		// create percent file count
		row.createCell(rowHeaders.length).setCellValue(PERCENT_FILE);
		// Ratio headers start right after the given headers, with the file-share column first.
		int colIndex = rowHeaders.length + 1;
		
		//create percent measure types
		for (String type : listTypes) {
			if (type.equals("BF"))
				row.createCell(colIndex).setCellValue(PERCENT_BF);
			else if (type.equals("BC"))
				row.createCell(colIndex).setCellValue(PERCENT_BC);
			else if (type.equals("CF"))
				row.createCell(colIndex).setCellValue(PERCENT_CF);
			else if (type.equals("CC"))
				row.createCell(colIndex).setCellValue(PERCENT_CC);

			// Advances even for an unrecognised type, keeping header columns aligned with the data
			// columns.
			colIndex++;
		}

		// getLastCellNum is one past the last cell index, so this loop reaches every header cell.
		for (int i = 0; i < row.getLastCellNum(); i++)
			row.getCell(i).setCellStyle(ocs.getBoldStyle());
		
		//populate data
		populateData( issueSpaces, listTypes, sheet1, ocs);
		
		//draw summary rows
		drawSummaryRows(issueSpaces, projTotal, listTypes, sheet1, ocs);

		return workbook;

	}
	
	private void populateData(List<GeneralCostSpace> issueSpaces, List<String> listTypes, XSSFSheet sheet1, OfficeCellStyle ocs){
		//populate data into the sheet first
		int issueRowIndex = 1;
		for (int i = 0; i < issueSpaces.size(); i++) {
			XSSFRow row = sheet1.createRow(issueRowIndex);
			GeneralCostSpace space = issueSpaces.get(i);
			// Strips the combined-space suffix wherever it occurs, e.g. core-All becomes core.
			row.createCell(0).setCellValue(space.getName().replace(COMBINE_SUFFIX, ""));
			row.createCell(1).setCellValue(space.size);
			row.getCell(1).setCellStyle(ocs.getNumberStyle());
			
			int measureColIndex = 2;
			for(int j = 0 ; j < listTypes.size(); j++){
				String type = listTypes.get(j);

				XSSFCell cell = row.createCell(measureColIndex);
				cell.setCellStyle(ocs.getNumberStyle());
				
				// Types other than the four keys leave the cell styled but empty.
				if (type.equals("BF"))
					cell.setCellValue(space.currentDefects);
				else if (type.equals("BC"))
					cell.setCellValue(space.totLocDefect);
				else if (type.equals("CF"))
					cell.setCellValue(space.currentChanges);
				else if (type.equals("CC"))
					cell.setCellValue(space.totLocChanged);

				measureColIndex++;			
			}
			issueRowIndex++;	
		}
		
		return;
	}
	
	private void drawSummaryRows(List<GeneralCostSpace> issueSpaces, TObjectDoubleMap<String> projTotal, List<String> listTypes, XSSFSheet sheet1, OfficeCellStyle ocs){
		
		//add project total data to the sheet
		int totalIndex = issueSpaces.size()+2;
		XSSFRow row = sheet1.createRow(totalIndex);
		row.createCell(0).setCellValue(ArchIssueKey.PROJECT_TOTAL.getKey());
		row.getCell(0).setCellStyle(ocs.getBoldStyle());
		
		// Trove returns the map's no-entry value for a missing key rather than null.
		row.createCell(1).setCellValue(projTotal.get("SIZE"));
		row.getCell(1).setCellStyle(ocs.getNumberStyle());
		
		int measureColIndex = 2;
		for(String type : listTypes){
			XSSFCell cell = row.createCell(measureColIndex);
			cell.setCellStyle(ocs.getNumberStyle());
			
			if (type.equals("BF"))
				cell.setCellValue(projTotal.get("BF"));
			else if (type.equals("BC"))
				cell.setCellValue(projTotal.get("BC"));
			else if (type.equals("CF"))
				cell.setCellValue(projTotal.get("CF"));
			else if (type.equals("CC"))
				cell.setCellValue(projTotal.get("CC"));
			
			measureColIndex++;						
		}
		
		//count percentage
		int percentRowIndex = 1;
		for(int i = 0; i < issueSpaces.size(); i++){
			// Formulas use Excel's 1-based rows, hence the +1: for the first of 3 spaces the size
			// ratio is B2/B6.
			int percentColIndex = 2 + listTypes.size();
			row = sheet1.getRow(percentRowIndex);
			row.createCell(percentColIndex)
			.setCellFormula(String.format("B%d/B%d", percentRowIndex+1, totalIndex+1));
			row.getCell(percentColIndex).setCellStyle(ocs.getlBlueBgDecimalStyle());
			percentColIndex++;
			
			for(int j = 0 ; j < listTypes.size(); j++){
				String type = listTypes.get(j);

				XSSFCell cell = row.createCell(percentColIndex);

				// indexOf returns the first match, so it equals j unless listTypes repeats a type;
				// the first type at index 0 maps to column C.
				int index = listTypes.indexOf(type);
				int typeIndex = 2 + index;
				char colName = computeChar(typeIndex);
				cell.setCellFormula(String.format("%c%d/%c%d", colName, percentRowIndex+1, colName, totalIndex+1));
				cell.setCellStyle(ocs.getlBlueBgDecimalStyle());

				percentColIndex++;			
			}
			percentRowIndex++;	
		}
		
		return;
	}

	/**
	 * Maps 0 to A through 25 to Z; only single-letter columns are produced.
	 */
	private char computeChar(int i) {
		return (char) ('A' + i);
	}
}
