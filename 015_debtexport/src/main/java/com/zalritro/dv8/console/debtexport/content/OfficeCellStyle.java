/*
 * Builds a fixed set of POI cell styles for one XSSF workbook in the constructor and hands them
 * out through getters, so sheet-writing code can reuse them instead of creating a style per cell.
 * Styles are layered: a thin-border base is cloned and then given a number format or a solid fill,
 * and every bold variant shares one font object. All styles are registered in the workbook passed
 * in, so an instance serves only that workbook's cells.
 */
package com.zalritro.dv8.console.debtexport.content;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * centrally manage the different styles of office documents
 */

public class OfficeCellStyle {
	/**
	 * Packed RGB integers passed to java.awt.Color and wrapped in XSSFColor for solid fills; the
	 * null second argument means no indexed colour map is supplied.
	 */
	private final static int LIGHTBLUE_HEX = 0xB0F0;
	private final static int LIGHTGREEN_HEX = 0x92d050;
	private final static int OLIVEGREEN_HEX = 0x9bbb59;
	private XSSFCellStyle boldStyle;
	private XSSFCellStyle borderStyle;
	private XSSFCellStyle boldBorderStyle;
	private XSSFCellStyle numberStyle;
	private XSSFCellStyle borderNumberStyle;
	private XSSFCellStyle yellowBgBorderNumberStyle;
	private XSSFCellStyle lBlueBgBorderNumberStyle;
	private XSSFCellStyle lGreenBgBorderNumberStyle;
	private XSSFCellStyle oGreenBgNumberStyle;

	private XSSFCellStyle percentStyle;
	private XSSFCellStyle boldPercentStyle;
	private XSSFCellStyle lBlueBgPercentStyle;
	
	private XSSFCellStyle decimalStyle;
	private XSSFCellStyle lBlueBgDecimalStyle;
	private XSSFCellStyle boldDecimalStyle;


	public OfficeCellStyle(XSSFWorkbook workbook) {
		boldStyle = workbook.createCellStyle();
		// One font is created and set on every bold style, so changing its properties later alters
		// all of them at once.
		XSSFFont font = workbook.createFont();
		font.setBold(true);
		boldStyle.setFont(font);

		borderStyle = workbook.createCellStyle();
		borderStyle.setBorderTop(BorderStyle.THIN);
		borderStyle.setBorderBottom(BorderStyle.THIN);
		borderStyle.setBorderLeft(BorderStyle.THIN);
		borderStyle.setBorderRight(BorderStyle.THIN);

		boldBorderStyle = workbook.createCellStyle();
		// cloneStyleFrom copies the source style's state at this moment, so borderStyle must be
		// fully configured before the clones; later edits to it would not reach boldBorderStyle or
		// the number styles.
		boldBorderStyle.cloneStyleFrom(borderStyle);
		boldBorderStyle.setFont(font);

		numberStyle = workbook.createCellStyle();
		// Built-in format index for thousands-grouped integers, e.g. 1234.6 displays as 1,235.
		numberStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0"));

		borderNumberStyle = workbook.createCellStyle();
		borderNumberStyle.cloneStyleFrom(borderStyle);
		borderNumberStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0"));

		yellowBgBorderNumberStyle = workbook.createCellStyle();
		// Clones borders and number format, then overrides only the fill; the fill colour shows
		// only because the pattern is set to solid foreground.
		yellowBgBorderNumberStyle.cloneStyleFrom(borderNumberStyle);
		yellowBgBorderNumberStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
		yellowBgBorderNumberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		lBlueBgBorderNumberStyle = workbook.createCellStyle();
		lBlueBgBorderNumberStyle.cloneStyleFrom(borderNumberStyle);
		lBlueBgBorderNumberStyle.setFillForegroundColor(new XSSFColor(new Color(LIGHTBLUE_HEX), null));
		lBlueBgBorderNumberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		lGreenBgBorderNumberStyle = workbook.createCellStyle();
		lGreenBgBorderNumberStyle.cloneStyleFrom(borderNumberStyle);
		lGreenBgBorderNumberStyle.setFillForegroundColor(new XSSFColor(new Color(LIGHTGREEN_HEX), null));
		lGreenBgBorderNumberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		oGreenBgNumberStyle = workbook.createCellStyle();
		// Derived from the borderless number style, so unlike the other coloured number styles it
		// has no border.
		oGreenBgNumberStyle.cloneStyleFrom(numberStyle);
		oGreenBgNumberStyle.setFillForegroundColor(new XSSFColor(new Color(OLIVEGREEN_HEX), null));
		oGreenBgNumberStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		decimalStyle = workbook.createCellStyle();
		decimalStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0.00"));
		
		percentStyle = workbook.createCellStyle();
		// Custom formats go through the workbook's data-format table, which returns the existing
		// index or adds one; Excel multiplies by 100, so 0.125 shows as 12.50%.
		percentStyle.setDataFormat(workbook.createDataFormat().getFormat("##.00%"));
		
		
		boldPercentStyle = workbook.createCellStyle();
		boldPercentStyle.setDataFormat(workbook.createDataFormat().getFormat("##.00%"));
		boldPercentStyle.setFont(font);
		
		// Has the fill but no border, unlike the bordered number styles.
		lBlueBgPercentStyle = workbook.createCellStyle();
		lBlueBgPercentStyle.setDataFormat(workbook.createDataFormat().getFormat("##.00%"));
		lBlueBgPercentStyle.setFillForegroundColor(new XSSFColor(new Color(LIGHTBLUE_HEX), null));
		lBlueBgPercentStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		lBlueBgDecimalStyle = workbook.createCellStyle();
		// Four decimal places with grouping, e.g. 0.25 shows as 0.2500; GeneralCostExcel uses this
		// style for its ratio formulas.
		lBlueBgDecimalStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.0000"));
		lBlueBgDecimalStyle.setFillForegroundColor(new XSSFColor(new Color(LIGHTBLUE_HEX), null));
		lBlueBgDecimalStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		
		boldDecimalStyle = workbook.createCellStyle();
		boldDecimalStyle.setDataFormat(workbook.createDataFormat().getFormat("#,##0.0000"));
		boldDecimalStyle.setFont(font);
		
	}

	public CellStyle getBorderStyle() {
		return borderStyle;
	}

	public CellStyle getBoldBorderStyle() {
		return boldBorderStyle;
	}

	public CellStyle getBoldStyle() {
		return boldStyle;
	}

	public CellStyle getNumberStyle() {
		return numberStyle;
	}

	public CellStyle getBoderNumberStyle() {
		return borderNumberStyle;
	}

	public CellStyle getYellowBgBorderNumberStyle() {
		return yellowBgBorderNumberStyle;
	}

	public CellStyle getlBlueBgBorderNumberStyle() {
		return lBlueBgBorderNumberStyle;
	}

	public CellStyle getlGreenBgBorderNumberStyle() {
		return lGreenBgBorderNumberStyle;
	}

	public CellStyle getoGreenBgNumberStyle() {
		return oGreenBgNumberStyle;
	}

	public CellStyle getPercentStyle() {
		return percentStyle;
	}

	public CellStyle getBoldPercentStyle() {
		return boldPercentStyle;
	}

	public CellStyle getlBlueBgPercentStyle() {
		return lBlueBgPercentStyle;
	}

	public CellStyle getDecimalStyle() {
		return decimalStyle;
	}

	public XSSFCellStyle getlBlueBgDecimalStyle() {
		return lBlueBgDecimalStyle;
	}

	public XSSFCellStyle getBoldDecimalStyle() {
		return boldDecimalStyle;
	}
}
