/*
 * Runs the hotspot change-cost console command and later turns its hotspot index CSV into a short
 * table for the report. execute runs the command only when both the change-cost list and hotspot
 * analysis are enabled. getOptions builds the arguments from output paths held in the params, and
 * uses the merged matrix only when the merge flag set by MergeDsmCommand is on. report maps each
 * HotspotKey to a column index from the CSV header, then formats up to three rows through
 * generateRowText and fillInText.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.constant.HotspotKey;
import com.zalritro.dv8.util.StringFormatUtil;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>
 * HotspotCostCommand class.
 * </p>
 *
 */
public class HotspotCostCommand extends AbstractReportCommand {

    public static final String HOTSPOT_COST_COMMAND = "hotspot:hotspot-cost";
    public static final String COMMAND_PREFIX = "hotspot.";
    /**
     * Only the first three data rows of the index CSV reach the report table; any further rows are
     * dropped.
     */
    public static final int MAX_DOCUMENT_HOTSPOT_SIZE = 3;
    public static final String REPORT_HOTSPOT = "reporthotspot";
    public static final String HAS_HOTSPOT = "hashotspot";

    /** {@inheritDoc} */
    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        // Both flags must be true; otherwise no command runs and report later finds no index file
        // and stores an empty table.
        if(params.isIncludeChangeCostList() && params.isHotspotOn()) {
            super.execute(shell, params);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName(ArchReportParams params) {
        return HOTSPOT_COST_COMMAND;
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandPrefix() {
        return COMMAND_PREFIX;
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        List<String> options = super.getOptions(command, params);
        // The same hotspot folder is passed twice, once as -outputFolder and once as
        // -hotspotFolder.
        Path hotspotFolder = params.getOutputPath(ArchReportParams.HOTSPOT_FOLDER_PATH);
        options.add("-outputFolder");
        options.add(hotspotFolder.toString());
        Path changeCost = params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH);
        // -changeCost is passed only if an earlier step already wrote the change-cost file;
        // otherwise the option is left out.
        if (Files.exists(changeCost)) {
            options.add("-changeCost");
            options.add(changeCost.toString());
        }
        if(params.containsKey("hotspotOutputFormat")){
            options.add("-hotspotFormat");
            options.add(params.get("hotspotOutputFormat"));
        }
        options.add("-hotspotFolder");
        options.add(hotspotFolder.toString());
        // The matrix goes last as a positional argument: the merged matrix once MergeDsmCommand
        // has set the merge flag, the structure matrix otherwise.
        if(params.isIncludeMerge()) {
            options.add(params.getOutputPath(ArchReportParams.MERGED_DSM_PATH).toString());
        } else {
            options.add(params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH).toString());
        }
        return options;
    }

    /** {@inheritDoc} */
    @Override
    @SneakyThrows
    public void report(ArchReport report, ArchReportParams params) {
        List<List<String>> tableList = new ArrayList<>();
        // When isCommandValid is false nothing is read, but the empty table is still stored below.
        if(isCommandValid(params)) {
            try (Reader reader = Files.newBufferedReader(params.getOutputPath(ArchReportParams.CHANGE_HOTSPOT_INDEX_PATH))) {
                CSVReaderBuilder builder = new CSVReaderBuilder(reader);
                CSVReader csvReader = builder.build();
                List<String> headerList = Arrays.asList(csvReader.readNext());
                // indexOf gives -1 for any HotspotKey whose name is absent from the header, and
                // fillInText turns -1 into "-"; toMap would throw IllegalStateException if two
                // HotspotKey values shared a key string.
                Map<String, Integer> headerMap = Stream.of(HotspotKey.values())
                        .collect(Collectors.toMap(HotspotKey::getKey, key -> headerList.indexOf(key.getKey())));
                List<String[]> list = csvReader.readAll();
                // Each entry pairs a value column with a second column whose text fillInText
                // appends in parentheses.
                Map<HotspotKey, HotspotKey> keyMaps = HotspotKey.keyMaps();
                tableList = list.stream()
                        .limit(MAX_DOCUMENT_HOTSPOT_SIZE)
                        .map(csvRow -> generateRowText(headerMap, keyMaps, csvRow))
                        .collect(Collectors.toList());
                // The hashotspot flag is set only when at least one data row exists; with a
                // header-only file it stays unset.
                if (tableList.size() > 0) {
                    report.setHashValue(HAS_HOTSPOT, "yes");
                }
            } catch (NoSuchFileException e) {
                // no hotspot index file, the empty table is reported
            } catch (IOException e) {
                // Read failures other than a missing file become a FILE_READ_ERROR exception;
                // @SneakyThrows lets checked exceptions leave report without a throws clause.
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e);
            }
        }
        // The table is stored even when empty, so REPORT_HOTSPOT always has a value after report.
        report.setTableValue(REPORT_HOTSPOT, tableList);
    }

    /**
     * Builds one table row: ID, file count with percent, target subset, cover-up-to, then one cell
     * per keyMaps entry. The ID, target subset and cover-up-to columns are indexed directly, so
     * they must be present in the header.
     */
    private List<String> generateRowText(Map<String, Integer> headerMap, Map<HotspotKey, HotspotKey> keyMaps, String[] csvRow) {
        List<String> row = new ArrayList<>();
        row.add(csvRow[headerMap.get(HotspotKey.ID.getKey())]);
        row.add(fillInText(csvRow, headerMap.get(HotspotKey.FILE_COUNT.getKey()), headerMap.get(HotspotKey.FILE_PERCENT.getKey())));
        row.add(csvRow[headerMap.get(HotspotKey.TARGET_SUBSET.getKey())]);
        row.add(csvRow[headerMap.get(HotspotKey.COVER_UP_TO.getKey())]);

        // Cell order after the fourth cell follows the iteration order of the keySet of the map
        // returned by keyMaps.
        keyMaps.keySet().stream().forEach(pair -> {
            int index = headerMap.get(pair.getKey());
            int pairIndex = headerMap.get(keyMaps.get(pair).getKey());
            row.add(fillInText(csvRow, index, pairIndex));
        });

        return row;
    }

    /**
     * Returns "-" when the value column is missing (-1) or past the end of a short row. Otherwise
     * it returns the value as formatted by getLongIntegerString, followed by " (pair)" when the
     * pair column exists. For example, with index 2, pairIndex -1 and row[2] = "42", the result is
     * the formatted 42 with no parentheses.
     */
    private String fillInText(String[] row, int index, int pairIndex) {
        String text;
        // -1 marks a column missing from the csv header
        if (index != -1 && index < row.length) {
            // The cell must parse as an int; empty or non-numeric text throws
            // NumberFormatException.
            String num = StringFormatUtil.getLongIntegerString(Integer.valueOf(row[index]));
            StringBuilder cellStringBuilder = new StringBuilder(num);
            if (pairIndex != -1 && pairIndex < row.length) {
                cellStringBuilder.append(new StringBuilder(" (").append(row[pairIndex]).append(")").toString());
            }
            text = cellStringBuilder.toString();
        } else {
            text = "-";
        }
        return text;
    }

}
