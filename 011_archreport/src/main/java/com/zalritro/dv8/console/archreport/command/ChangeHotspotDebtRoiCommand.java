/*
 * Runs the hotspot debt ROI console command and folds its results into an ArchReport. execute runs
 * the command only when hotspot analysis is on and the change-hotspot folder exists, then moves
 * the Excel file and two CSV files from the hotspot output folder to their configured paths.
 * getOptions builds the command line from params and ends with a positional structure DSM path.
 * report reads the moved summary CSV to derive per-file averages and the moved ROI CSV to build a
 * two-row savings table. cleanup deletes both CSVs, so report has to run after execute and before
 * cleanup.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.constant.ArchRootDebtKey;
import com.zalritro.dv8.constant.ArchRootSummaryKey;
import com.zalritro.dv8.util.StringFormatUtil;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ChangeHotspotDebtRoiCommand extends AbstractReportCommand {
	public static final String HOTSPOT_DEBT_ROI_COMMAND = "debt:arch-debt-roi";
	public static final String COMMAND_PREFIX = "changeHotspot.";
	public static final String OPTION_DSM_DIR = "dsmDir";
	public static final String OPTION_DSM_FORMAT = "dsmFormat";
	public static final String OPTION_DSM_PATTERN = "dsmPattern";
	/**
	 * Matches any file name containing "-sdsm.", for example "core-sdsm.json", so only those DSMs
	 * in the change-hotspot folder are passed to the command.
	 */
	public static final String HOTSPOT_SDSM_PATTERN = ".*-sdsm\\..*";
	public static final String ROI_AVG_CHANGE_COUNT_NAME = "averagechangecount";
	public static final String ROI_AVG_CHANGE_CHURN_NAME = "averagechangechurn";
	public static final String ROI_AVG_TARGET_CHANGE_COUNT_NAME = "averagetargetchangecount";
	public static final String ROI_AVG_TARGET_CHURN_NAME = "averagetargetchurn";
	public static final String HOTSPOT_DEBT_ROI = "reporthotspotdebt";
	public static final String EXPECTED_SAVINGS ="Expected Savings";
	public static final String DEBT_PERCENTAGE="Debt Percentage";
	public static final String DR_SPACE_TOTAL = "DSM Total";
	public static final String OPTION_CSV = "csv";
	public static final String OPTION_CC = "changeCost";
	public static final String ROI_DEBT_EXCEL = "arch-debt-roi.xlsx";
	public static final String ROI_DEBT_ROI_CSV = "arch-debt-roi.csv";
	public static final String ROI_DEBT_SUMMARY_CSV = "arch-debt-roi-summary.csv";
	/**
	 * Positions in a row from readArchDebtQuantificationTable: position 0 is the CSV's first
	 * column, and later positions follow ArchRootSummaryKey declaration order. The file count at
	 * position 1 is the divisor for the other four values.
	 */
	public static final int FILE_COUNT_INDEX = 1;
	public static final int CHANGE_COUNT_INDEX = 4;
	public static final int CHANGE_CHURN_INDEX = 5;
	public static final int TARGET_CHANGE_COUNT_INDEX = 2;
	public static final int TARGET_CHURN_NAME_INDEX = 3;
	public static final String HAS_HOTSPOTROI = "hashotspotroi";

	@Override
	public void execute(Shell shell, ArchReportParams params) throws IOException {
		Path hotspotFolder=params.getOutputPath(ArchReportParams.CHANGE_HOTSPOT_FOLDER_PATH);
		// If either condition fails, nothing is run or moved, and report later finds no CSV files
		// to read.
		if(params.isHotspotOn() && Files.exists(hotspotFolder)) {
			super.execute(shell,params);
			// The command writes into HOTSPOT_FOLDER_PATH, which getOptions passes as
			// -outputFolder. REPLACE_EXISTING lets a rerun overwrite files left by an earlier run,
			// and a missing output is skipped.
			renameOutputIfExist(params,ROI_DEBT_EXCEL,ArchReportParams.CHANGE_HOTSPOT_ROI_FILE_PATH);
			renameOutputIfExist(params,ROI_DEBT_ROI_CSV,ArchReportParams.CHANGE_HOTSPOT_ROI_CSV_PATH);
			renameOutputIfExist(params,ROI_DEBT_SUMMARY_CSV,ArchReportParams.CHANGE_HOTSPOT_ROI_SUMMARY_CSV_PATH);
		}
	}
	/**
	 * Moves a hotspot-debt output file, if it exists, to the given target path.
	 */
	public void renameOutputIfExist(ArchReportParams params,String sourceName,Path targetPath)throws IOException{
		var outputPath=params.getOutputPath(ArchReportParams.HOTSPOT_FOLDER_PATH);
		var sourcePath=outputPath.resolve(sourceName);
		if(Files.exists(sourcePath)) {
			Files.move(sourcePath, params.getOutputPath(targetPath),StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public String getCommandName(ArchReportParams params) {
		return HOTSPOT_DEBT_ROI_COMMAND;
	}

	@Override
	public String getCommandPrefix() {
		return COMMAND_PREFIX;
	}

	@Override
	public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
		List<String> options = super.getOptions(command, params);
		Path hotspotFolder=params.getOutputPath(ArchReportParams.CHANGE_HOTSPOT_FOLDER_PATH);
		options.add("-dsmDir");
		options.add(hotspotFolder.toString());
		Path outputPath=params.getOutputPath(ArchReportParams.HOTSPOT_FOLDER_PATH);
		options.add("-outputFolder");
		options.add(outputPath.toString());
		// -dsmFormat is added only when hotspotOutputFormat is set, so without it the command uses
		// its own default.
		if (params.containsKey("hotspotOutputFormat")) {
			options.add("-dsmFormat");
			options.add(params.get("hotspotOutputFormat"));
		}
		options.add("-dsmPattern");
		options.add(HOTSPOT_SDSM_PATTERN);
		// The change cost file is passed only when the flag is on and the file already exists, so
		// a missing file drops the option without an error.
		if(params.isIncludeChangeCostList()) {
			var changeCostPath=params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH);
			if(Files.exists(changeCostPath)) {
				options.add("-changeCost");
				options.add(changeCostPath.toString());
			}
		}
		if(params.containsKey("hotspotDebtOutputFormat")
				&& OPTION_CSV.equalsIgnoreCase(params.get("hotspotDebtOutputFormat"))) {
			options.add("-csv");
		}
		// The positional DSM must be the last element. The JSON structure DSM is used only for a
		// "json" format; an absent key or any other value selects the default structure DSM.
		if(params.containsKey("hotspotOutputFormat")
				&& params.get("hotspotOutputFormat").equalsIgnoreCase("json")) {
			//this one is a positional parameter
			options.add(params.getOutputPath(ArchReportParams.JSON_FORMAT_STRUCTURE_DSM_PATH).toString());
		}else {
			options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
		}
		return options;
	}

	@Override
	public void report(ArchReport report, ArchReportParams params) {
		// The averages are stored as hash values and the savings rows as a table; each part reads
		// its own CSV file.
		buildHotspotRoiTable(report,params);
		var roiList=readArchDebtRoiTable(params);
		report.setTableValue(HOTSPOT_DEBT_ROI, roiList);
	}
	public void buildHotspotRoiTable(ArchReport report, ArchReportParams params) {
		List<List<String>> quantificationList=readArchDebtQuantificationTable(params);
		// An empty list, returned when the file is missing or the command is not valid, leaves
		// HAS_HOTSPOTROI and every average unset.
		if(quantificationList.size()>0) {
			report.setHashValue(HAS_HOTSPOTROI, "yes");
			List<String> row=quantificationList.get(0);
			if(row.size()>1) {
				// Thousands separators are stripped before parsing, so "1,250" becomes 1250. A
				// non-numeric value throws NumberFormatException.
				var fileCount=Integer.valueOf(row.get(FILE_COUNT_INDEX).replaceAll(",", ""));
				report.setHashValue(ROI_AVG_CHANGE_COUNT_NAME, calculate(row,fileCount,CHANGE_COUNT_INDEX));
				report.setHashValue(ROI_AVG_CHANGE_CHURN_NAME, calculate(row,fileCount,CHANGE_CHURN_INDEX));
				report.setHashValue(ROI_AVG_TARGET_CHANGE_COUNT_NAME, calculate(row,fileCount,TARGET_CHANGE_COUNT_INDEX));
				report.setHashValue(ROI_AVG_TARGET_CHURN_NAME, calculate(row,fileCount,TARGET_CHURN_NAME_INDEX));
			}
		}
	}
	/**
	 * Divides column i by fileCount as a double. For example, "3,000" with fileCount 1250 gives
	 * 2.4, which is formatted by StringFormatUtil. An absent or empty column gives "-", and a file
	 * count of 0 gives Infinity or NaN instead of an exception.
	 */
	public String calculate(List<String> row,int fileCount,int i) {
		if(row.size()>i && !row.get(i).isEmpty() ) {
			var count=Double.valueOf(row.get(i).replaceAll(",", ""));
			return StringFormatUtil.getLongDecimalString(count/fileCount);
		}else {
			return "-";
		}
	}

	@Override
	public void cleanup(ArchReportParams params) {
		// Only the two CSVs are deleted and the Excel file is kept. deleteIfExists lets cleanup
		// run even when execute was skipped.
		Path debtRoiFilePath = params.getOutputPath(ArchReportParams.CHANGE_HOTSPOT_ROI_CSV_PATH);
		Path debtCsvFilePath = params.getOutputPath(ArchReportParams.CHANGE_HOTSPOT_ROI_SUMMARY_CSV_PATH);
		try {
			Files.deleteIfExists(debtRoiFilePath);
			Files.deleteIfExists(debtCsvFilePath);
		} catch (IOException ex) {
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
		}
	}
	
	/**
	 * 
	 * This method will pick the "Expected Savings" and "Debt Percentage"
	 *  rows and return them as a table.
	 * */
	private List<List<String>> readArchDebtRoiTable(ArchReportParams params) {
		// Stays empty when the command is not valid, the file is missing, or no "DSM Total" row is
		// found.
		List<List<String>>result=Collections.emptyList();
		if(isCommandValid(params)) {
			Path debtRoiFilePath = params.getOutputPath(ArchReportParams.CHANGE_HOTSPOT_ROI_CSV_PATH);
			try (Reader reader = Files.newBufferedReader(debtRoiFilePath)) {
				CSVReaderBuilder csvReaderBuilder = new CSVReaderBuilder(reader);
				CSVReader csvReader = csvReaderBuilder.build();
				List<String[]> csvLines = csvReader.readAll();
				// The file needs a header line. Removing it makes every later index count data
				// rows only.
				List<String> header = Arrays.asList(csvLines.remove(0));
				List<ArchRootDebtKey> indexToPrint = Arrays.asList(ArchRootDebtKey.EXP_BF, ArchRootDebtKey.EXP_BC, ArchRootDebtKey.EXP_CF, ArchRootDebtKey.EXP_CC);
				// Holds one header position for each key. A key missing from the header gives -1,
				// which getString turns into an empty cell.
				List<Integer> indexOfHeader=indexToPrint.stream().map(n->header.indexOf(n.getKey())).collect(Collectors.toList());
				int i = getStartIndexOfRow(csvLines);
				if(i!=-1) {
					result=new ArrayList<>();
					result.add(getOutputRow(csvLines, EXPECTED_SAVINGS, i,indexOfHeader));
					// getOutputRow adds 2, so if "DSM Total" is at data row 5, savings come from
					// row 7 and percentages from row 8.
					result.add(getOutputRow(csvLines, DEBT_PERCENTAGE, i+1,indexOfHeader));
				}
			} catch (NoSuchFileException ex){
				//ignore
			} catch (IOException ex) {
				throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
			} 
		}
		return result;
	}
	private List<String> getOutputRow(List<String[]> csvLines,String head,int i,List<Integer> indexOfHeader){
		String[] secondRow=csvLines.get(i+2);
		int index=0;
		// Post-increment is evaluated left to right, so the cells follow indexes 0 to 3, in the
		// order EXP_BF, EXP_BC, EXP_CF, EXP_CC.
		return Arrays.asList(
					head,
					getString(indexOfHeader, secondRow, index++),
					getString(indexOfHeader, secondRow, index++),
					getString(indexOfHeader, secondRow, index++),
					getString(indexOfHeader, secondRow, index++));
	}
	private String getString(List<Integer> indexOfHeader,String[]secondRow,int i){
		return indexOfHeader.get(i)>=0?secondRow[indexOfHeader.get(i)]:"";
	}
	
	/**
	 * Returns the first row whose second column equals "DSM Total". Every row scanned before a
	 * match must have at least two columns.
	 */
	private int getStartIndexOfRow(List<String[]> csvLines) {
		for(int i=0;i<csvLines.size();i++) {
			if(csvLines.get(i)[1].equals(DR_SPACE_TOTAL)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Reads the summary csv into rows holding the first column
	 * followed by the columns of the ArchRootSummaryKey values.
	 * */
	private List<List<String>> readArchDebtQuantificationTable(ArchReportParams params){
		List<List<String>>result=Collections.emptyList();
		if(isCommandValid(params)) {
			Path debtCsvFilePath = params.getOutputPath(ArchReportParams.CHANGE_HOTSPOT_ROI_SUMMARY_CSV_PATH);
			try (Reader reader = Files.newBufferedReader(debtCsvFilePath)) {
				CSVReaderBuilder csvReaderBuilder = new CSVReaderBuilder(reader);
				CSVReader csvReader = csvReaderBuilder.build();
				List<String[]> csvLines = csvReader.readAll();
				List<String> header = Arrays.asList(csvLines.remove(0));
				// Each summary key is mapped to its column position, or -1 when that key is absent
				// from the header.
				List<Integer> indexOfHeader = Stream.of(ArchRootSummaryKey.values())
											.map(n->header.indexOf(n.getKey())).collect(Collectors.toList());
				// Prepending 0 puts the first CSV column at the front of every row and shifts each
				// key column up by one.
				indexOfHeader.add(0, 0);//add the heading
				// Every data row becomes a list in the same column order, with "" where a key
				// column is absent.
				result = csvLines.stream().map(n->indexOfHeader.stream().map(i->i>=0?n[i]:"").collect(Collectors.toList())).collect(Collectors.toList());
			} catch (NoSuchFileException ex) {
				//ignore
			} catch (IOException ex) {
				throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
			}

		}
		return result;
	}

}
