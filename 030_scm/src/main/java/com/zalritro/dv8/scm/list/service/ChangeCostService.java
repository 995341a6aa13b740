/*
 * Collects, for each file touched by in-range history entries, the churn, issue key and revision
 * of every change, then writes a churn CSV and a CSV of distinct issue ids. calculateChangeCost
 * resets the shared filesMap and filters entries by co-change size and date. It routes each entry
 * through the pattern or no-pattern path, and only then runs the two saves that read the map. Both
 * paths normalise names through nameProcessors and call fillFile twice per path: once for a
 * one-change record and once for the file's running aggregate.
 */
package com.zalritro.dv8.scm.list.service;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.constant.IssueListKey;
import com.zalritro.dv8.naming.NameProcessingService;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.HistoryPath;
import com.zalritro.dv8.scm.model.ModifiedFile;
import com.zalritro.dv8.util.FilePathUtils;
import com.opencsv.CSVWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Calculates the change cost of the files in the history entries and writes it, with the related issues, as CSV files.
 */
public class ChangeCostService {

    /**
     * Keyed by the preprocessed file name. Each value aggregates the keys, revisions and churn for
     * that name and holds one record per change through addFile.
     */
    private Map<String, ModifiedFile> filesMap;

    /**
     * Must be set before calculateChangeCost reaches any entry path, because every path is passed
     * to its preProcess.
     */
    private NameProcessingService nameProcessors;

    public void calculateChangeCost(
            final OffsetDateTime startDate,
            final OffsetDateTime endDate,
            final String pattern,
            final Path outputFolder,
            final List<HistoryEntry> historyEntries,
            final Set<String> issueListFilter,
            final int maxCochangeCount
    ) {

        // A fresh map per run, so results from an earlier call never reach the files written by
        // this one.
        this.filesMap = new HashMap<>();

        this.loadHistoryEntries(
                historyEntries,
                pattern,
                startDate,
                endDate,
                issueListFilter,
                maxCochangeCount
        );

        // Both saves read filesMap, so they must follow loadHistoryEntries. Each writes nothing
        // when the map is empty.
        this.saveChangeCost(outputFolder);
        this.saveChangeIssues(outputFolder);

    }

    /**
     * Writes a FileName header and one row per given name, in the collection's iteration order. It
     * does not use filesMap, and it overwrites an existing file.
     */
    public void saveChangeList(final Collection<String> files, final Path outputFile) {

        this.createParentPaths(outputFile);

        try (BufferedWriter bw = Files.newBufferedWriter(
                outputFile,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING))
        {

            final CSVWriter csvWriter = new CSVWriter(bw);

            csvWriter.writeNext(new String[]{
                    "FileName"

            });

            for (final String file : files) {

                csvWriter.writeNext(new String[]{
                        file,
                });

            }

        } catch (IOException ioe) {
            // I/O failures surface as UNABLE_TO_OPEN_OUTPUT_FILE, with the IOException as the
            // cause.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ioe);
        }

    }

    /**
     * Writes the issue list under the ISSUE_FILE key name and returns the given folder whether or
     * not anything was written.
     */
    private Path saveChangeIssues(final Path outputFolder) {

        final Set<Map.Entry<String, ModifiedFile>> files = this.filesMap.entrySet();

        if (files.size() == 0) {
            return outputFolder;
        }

        final Path output = outputFolder.resolve(IssueListKey.ISSUE_FILE.getKey());

        this.saveIssueList(files, output);

        return outputFolder;

    }

    private Path saveChangeCost(final Path outputFolder) {

        final Set<Map.Entry<String, ModifiedFile>> files = this.filesMap.entrySet();

        if (files.size() == 0) {
            return outputFolder;
        }

        final Path output = outputFolder.resolve(IssueListKey.CHANGE_COST_FILE.getKey());

        this.saveChangeCostList(files, output);

        return outputFolder;

    }

    /**
     * Writes one row per change, grouped by file, with files in HashMap order. Example: a.java
     * changed in r1 with 10 lines under ABC-1 and in r2 with 4 lines and no issue. This gives the
     * row values a.java, 10, ABC-1, r1, then an empty name, 4, an empty key, r2.
     */
    private void saveChangeCostList(final Set<Map.Entry<String, ModifiedFile>> files, final Path outputFile) {

        this.createParentPaths(outputFile);

        try (BufferedWriter bw = Files.newBufferedWriter(
                outputFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING))
        {

            final CSVWriter csvWriter = new CSVWriter(bw);

            csvWriter.writeNext(new String[]{
                    "FileName", "Churn", "IssueId", "CommitId"

            });

            for (final Map.Entry<String, ModifiedFile> entry : files) {

                // True only for the first record of each file, so the name is printed once per
                // group and is blank on the file's other rows.
                boolean parent = true;

                for (final ModifiedFile file : entry.getValue().getFiles()) {

                    // Each per-change record received one key and one revision from a single
                    // fillFile call, so get(0) reads exactly those. A change handled without a
                    // pattern carries the empty key.
                    csvWriter.writeNext(new String[]{
                            parent? file.getFilename(): "",
                            String.valueOf(file.getChurn()),
                            String.valueOf(new ArrayList<>(file.getKeys()).get(0)),
                            String.valueOf(new ArrayList<>(file.getRevisions()).get(0))
                    });

                    parent = false;

                }

            }
        } catch (IOException ioe) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ioe);
        }
    }



    /**
     * Entries whose size exceeds maxCoChangeCount are skipped entirely. With a limit of 5, an
     * entry of size 6 adds nothing, while an entry of size 5 is still processed.
     */
    private void loadHistoryEntries(
        final List<HistoryEntry> entries,
        String pattern,
        final OffsetDateTime fromDate,
        final OffsetDateTime toDate,
        final Set<String> issueListFilter,
        final int maxCoChangeCount)
    {

        for (final HistoryEntry entry : entries) {

            if (entry.size() <= maxCoChangeCount){

                this.processHistoryEntry(entry, pattern, fromDate, toDate, issueListFilter);

            }

        }
    }

    private void processHistoryEntry(
            final HistoryEntry historyEntry,
            final String pattern,
            final OffsetDateTime fromDate,
            final OffsetDateTime toDate,
            final Set<String> issueListFilter)
    {

        final OffsetDateTime date = historyEntry.getDate();

        // Both bounds are inclusive: only dates strictly before fromDate or strictly after toDate
        // are dropped.
        if (fromDate.isAfter(date) || toDate.isBefore(date)) {
            return;
        }

        // A null or empty pattern means no issue extraction, so every file is recorded with the
        // empty issue key.
        if (Objects.nonNull(pattern) && !pattern.isEmpty()) {

            this.processWithPattern(historyEntry, pattern, issueListFilter);

        } else {

            this.processWithoutPattern(historyEntry);

        }

    }

    private void processWithPattern(
            final HistoryEntry historyEntry,
            final String pattern,
            final Set<String> issueListFilter)
    {

        // Compiled again for each entry that reaches here, so an invalid pattern throws
        // PatternSyntaxException on the first in-range entry.
        final Pattern regex = Pattern.compile(pattern);

        final Matcher matcher = regex.matcher(historyEntry.getMessage());

        if(matcher.find()) {

            // Only the first match becomes the key: with pattern [A-Z]+-\d+ and message "Fix
            // ABC-12 and ABC-13", the key is ABC-12. The filter below compares the lower-cased
            // form, so the filter must hold abc-12.
            final String issueKey = matcher.group();

            //No filter or filtered on the results list
            if (Objects.isNull(issueListFilter) || issueListFilter.contains(issueKey.toLowerCase())) {

                for (final HistoryPath path : historyEntry) {

                    //preprocess the file using the name processors
                    String fileName = this.nameProcessors.preProcess(path.getPath());
                    // a name that the name processors reject comes back empty
                    if (StringUtils.isEmpty(fileName)) {
                        continue;
                    }

                    // A one-change record for this path, which the running aggregate for the same
                    // name keeps through addFile.
                    final ModifiedFile file = new ModifiedFile(fileName);

                    this.fillFile(historyEntry, issueKey, path, file);

                    final ModifiedFile mapFile = this.filesMap.containsKey(fileName)? this.filesMap.get(fileName): new ModifiedFile(fileName);

                    this.fillFile(historyEntry, issueKey, path, mapFile);

                    mapFile.addFile(file);

                    this.filesMap.put(fileName, mapFile);


                }

            } else {

                // A key outside the filter does not drop the entry: its files still count churn,
                // recorded under the empty issue key.
                this.processWithoutPattern(historyEntry);

            }

        } else {

            // A message with no match is handled the same way, so churn is kept for commits that
            // name no issue.
            this.processWithoutPattern(historyEntry);

        }

    }

    /**
     * Adds the issue key, the entry's revision id and the churn to the record. Churn is added plus
     * deleted lines when both are known, so 7 and 3 give 10. Otherwise the one present count is
     * used, and with neither, no churn is added.
     */
    private void fillFile(
        final HistoryEntry historyEntry,
        final String issueKey,
        final HistoryPath path,
        final ModifiedFile mapFile)
    {

        mapFile.addKey(issueKey);
        mapFile.addRevision(historyEntry.getId());

        if (Objects.nonNull(path.getLinesAdded()) && Objects.nonNull(path.getLinesDeleted())) {
            mapFile.addChurn(path.getLinesAdded().intValue() + path.getLinesDeleted().intValue());
        } else if (Objects.nonNull(path.getLinesAdded())) {
            mapFile.addChurn(path.getLinesAdded());
        } else if (Objects.nonNull(path.getLinesDeleted())) {
            mapFile.addChurn(path.getLinesDeleted());
        }
    }

    /**
     * Same per-path bookkeeping as the pattern path, but with the empty issue key, which
     * saveIssueList later leaves out.
     */
    private void processWithoutPattern(final HistoryEntry historyEntry) {

        for (final HistoryPath historyPath : historyEntry) {

            String fileName = this.nameProcessors.preProcess(historyPath.getPath());
            if (StringUtils.isEmpty(fileName)) {
                continue;
            }

            final ModifiedFile file = new ModifiedFile(fileName);

            this.fillFile(historyEntry, "", historyPath, file);

            final ModifiedFile mapFile = this.filesMap.containsKey(fileName)? this.filesMap.get(fileName): new ModifiedFile(fileName);

            this.fillFile(historyEntry, "", historyPath, mapFile);

            mapFile.addFile(file);

            this.filesMap.put(fileName, mapFile);

        }
    }


    public void setNameProcessors(final NameProcessingService nameProcessors) {
        this.nameProcessors = nameProcessors;
    }

    /**
     * Writes an IssueId header, then each distinct, non-empty first key of the per-change records
     * once, in the order met while walking the map.
     */
    public void saveIssueList(final Set<Map.Entry<String, ModifiedFile>> files, final Path file) {

        this.createParentPaths(file);

        try (BufferedWriter bw = Files.newBufferedWriter(
                file,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING))
        {

            final CSVWriter csvWriter = new CSVWriter(bw);

            csvWriter.writeNext(new String[]{
                    "IssueId"

            });

            // Remembers keys already written, so an issue that touches several files appears only
            // once.
            final Set<String> issues = new HashSet<>();

            for (final Map.Entry<String, ModifiedFile> entry : files) {

                for (final ModifiedFile changedFile : entry.getValue().getFiles()) {

                    if (changedFile.getKeys().size() > 0) {

                        final String issueId = String.valueOf(new ArrayList<>(changedFile.getKeys()).get(0));

                        if (Objects.nonNull(issueId) && !issueId.isEmpty()) {

                            if (!issues.contains(issueId)) {

                                csvWriter.writeNext(new String[]{
                                        issueId
                                });

                                issues.add(issueId);

                            }

                        }

                    }

                }

            }
        } catch (IOException ioe) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ioe);
        }
    }

    /**
     * Creates any missing parent folders of the output file and reports a failure as
     * UNABLE_TO_OPEN_OUTPUT_FILE.
     */
    private void createParentPaths(final Path outputFile) {
        try {
            FilePathUtils.ensureParentPathExist(outputFile);
        } catch (IOException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex);
        }

    }
}
