/*
 * Fills a Word template, loaded as a class resource, with report values and writes it to a path.
 * In paragraph runs, each hash key is replaced by its value. In each table with a cell run whose
 * text exactly matches a table key, that run's row is copied once per data row, and the copies
 * take their font from the run. saveWithExtension creates parent directories, appends the docx
 * extension when it is missing, then calls save.
 */
package com.zalritro.dv8.archreport.service;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.util.FilePathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

public class ArchReportDocxFileService implements ArchReportDocumentService {
    private static final Logger logger = LogManager.getLogger(ArchReportDocxFileService.class);
    private static final String EXTENSION_NAME = "docx";
    private static final String FILE_EXTENSION = "." + EXTENSION_NAME;
    private static final String TEMPLATE_DOCX_FILE = "template.docx";

    @Override
    public void save(final ArchReport report, final Path path) {
        // The output file is opened only after the template package loads, so a template failure
        // leaves an existing output file untouched.
        try (InputStream templateStream = ArchReportDocxFileService.class.getResourceAsStream(TEMPLATE_DOCX_FILE);
             XWPFDocument document = new XWPFDocument(OPCPackage.open(templateStream));
             OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);) {
            fillInParagraphs(report, document);
            fillInTables(report, document);
            document.write(out);
        } catch (final IOException | XmlException | OpenXML4JException e) {
            logger.warn("Unable to build arch report", e);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, e);
        }
    }

    /**
     * Expands each table that has a token run and leaves tables without one as they are. The
     * sample row and run are used only when a match is found in the same table, and that match
     * also sets them.
     */
    private void fillInTables(final ArchReport report, final XWPFDocument document) throws IOException, XmlException {
        XWPFTableRow sampleTableRow = null;
        XWPFRun sampleRun = null;
        for(final XWPFTable table : document.getTables()) {
            List<List<String>> tableList = null;
            // stop at the first row holding a table token run
            findTableTokenRun:
            for (final XWPFTableRow row : table.getRows()) {
                for (final XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph p : cell.getParagraphs()) {
                        for (final XWPFRun r : p.getRuns()) {
                            // Only the run's first text segment is checked, and it must equal a
                            // table key exactly, so a token split across runs is not found.
                            final String cellText = r.getText(0);
                            if (Objects.nonNull(cellText)) {
                                tableList = report.getTableValue(cellText);
                                if(Objects.nonNull(tableList)) {
                                    sampleTableRow = row;
                                    sampleRun = r;
                                    break findTableTokenRun;
                                }
                            }
                        }
                    }
                }
            }
            if(Objects.nonNull(tableList)) {
                 constructTable(tableList, table, sampleTableRow, sampleRun);
            }
        }
    }

    /**
     * Inserts one copy of the template row per data row, starting at the last row's index, then
     * removes the template row, so the template row must be the table's last row. Example: header
     * plus template row gives two rows, so the index starts at 1. Three data rows go to 1, 2 and
     * 3, pushing the template row to 4, which is then removed.
     */
    private void constructTable(final List<List<String>> tableList, final XWPFTable table, final XWPFTableRow sampleTableRow, final XWPFRun sampleRun) throws IOException, XmlException {
        int numberOfParamTableRow = table.getNumberOfRows() - 1;
        for (final List<String> rowData : tableList) {
            // Parsing the template row's XML gives an independent copy, so filling one copy leaves
            // the template row intact for the next.
            final CTRow ctrow = CTRow.Factory.parse(sampleTableRow.getCtRow().newInputStream());
            final XWPFTableRow dataRow = new XWPFTableRow(ctrow, table);
            List<XWPFTableCell> dataCells = dataRow.getTableCells();
            int cellLength = dataCells.size();
            for (int cellIndex = 0; cellIndex < cellLength; ++cellIndex) {
                XWPFTableCell cell = dataRow.getCell(cellIndex);
                for (final XWPFParagraph paragraph : cell.getParagraphs()) {
                    // Each paragraph of each copied cell gets a fresh run with the template run's
                    // font family and size.
                    final XWPFRun substituteRun = paragraph.createRun();
                    substituteRun.setFontFamily(sampleRun.getFontFamily());
                    substituteRun.setFontSize(sampleRun.getFontSize());
                    // Cells beyond the data row's length get empty text, and data values beyond
                    // the cell count are ignored.
                    if(cellIndex < rowData.size()) {
                        substituteRun.setText(rowData.get(cellIndex));
                    } else {
                        substituteRun.setText("");
                    }
                    // When the copied paragraph already held a run from the template, its first
                    // run is removed, so the token text of a one-run cell does not appear in the
                    // data row.
                    if (paragraph.getRuns().size() > 1) {
                        paragraph.removeRun(0);
                        paragraph.addRun(substituteRun);
                    }
                }
            }
            // The post-increment inserts at the current index and then advances it, keeping data
            // rows in list order above the template row.
            table.addRow(dataRow, numberOfParamTableRow++);
        }
        // drop the template row, now pushed below the inserted rows
        table.removeRow(numberOfParamTableRow);
    }

    /**
     * Replaces each hash key everywhere in each run's first text segment, applying keys one after
     * another in HashMap order. Example: the run text "Date: reportdate" becomes "Date: " followed
     * by the ISO date. A key split across runs is not replaced, and a value containing a later key
     * is replaced again.
     */
    public void fillInParagraphs(final ArchReport report, final XWPFDocument document) {
        for (final XWPFParagraph p : document.getParagraphs()) {
            for(final XWPFRun r : p.getRuns()) {
                final String text = r.getText(0);
                if (Objects.nonNull(text)) {
                    final String retText = report.getHashValueKeys().stream().reduce(text,
                            (t, key) -> t.replace(key, report.getHashValue(key)));
                    r.setText(retText, 0);
                }
            }
        }
    }

    @Override
    public Path saveWithExtension(final ArchReport report, final Path path) {
        Path outPath = path;
        try {
            // Directories are made for the given path's parent, which the renamed output path
            // shares.
            FilePathUtils.ensureParentPathExist(path);
            if (!path.toString().toLowerCase().endsWith(FILE_EXTENSION)) {
                outPath = path.resolveSibling(String.format("%s%s", path.getFileName(), FILE_EXTENSION));
            }
        } catch (final IOException e) {
            logger.warn("Unable to create directory", e);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_WRITE_ERROR, e);
        }
        this.save(report, outPath);
        return outPath;
    }
}
