/*
 * Filters commit history entries by date range, by co-change size and optionally by matrix
 * membership, rewrites their paths through the name processors, and feeds the remaining entries
 * into a HistoryDependencyMatrixBuilder. Subclasses parse their arguments with parseDateTimeRange
 * and getOptionValidateMatrixPath, call processHistoryEntry once per entry, and then call
 * saveMatrix and, if requested, saveParamsOutput. processHistoryEntry records the earliest and
 * latest accepted entry dates in instance fields, and saveParamsOutput reads those fields, so it
 * must run after the entries are processed. The three services are injected through setters and
 * must be set before a command runs.
 */
package com.zalritro.dv8.console.scm.history;

import com.zalritro.dv8.console.command.AbstractSimpleConsoleCommand;
import com.zalritro.dv8.console.scm.history.model.HistoryResult;
import com.zalritro.dv8.core.JsonExportService;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrix;
import com.zalritro.dv8.naming.NameProcessingService;
import com.zalritro.dv8.scm.history.HistoryDependencyMatrixBuilder;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.HistoryPath;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract parent class of commands that import SCM history logs
 */
public abstract class AbstractImportHistoryToMatrixCommand extends AbstractSimpleConsoleCommand {

    protected DependencyMatrixFileService matrixFileService;

    protected NameProcessingService nameProcessors;

    protected JsonExportService jsonExportService;

    /**
     * Earliest date among entries that passed both the range filter and the size filter; null
     * until an entry passes.
     */
    protected OffsetDateTime maxStartInHistory;

    /**
     * Latest date among entries that passed both filters; null until an entry passes.
     */
    protected OffsetDateTime maxStopInHistory;

    private static final Logger logger = LogManager.getLogger(AbstractImportHistoryToMatrixCommand.class);

    public void setNameProcessors(NameProcessingService nameProcessors) {
        this.nameProcessors = nameProcessors;
    }

    public void setMatrixFileService(DependencyMatrixFileService matrixFileService) {
        this.matrixFileService = matrixFileService;
    }

    public void setJsonExportService(JsonExportService jsonExportService) {
        this.jsonExportService = jsonExportService;
    }

    /**
     * Load provided history into dependency matrix
     *
     * @param builder
     * @param start
     * @param stop
     */
    protected void processHistoryEntry(
            HistoryEntry historyEntry,
            HistoryDependencyMatrixBuilder builder,
            OffsetDateTime start,
            OffsetDateTime stop,
            Optional<DependencyMatrix<String>> matrix,
            double maxCochangeCount
    ) {
        final OffsetDateTime entryDate = historyEntry.getDate();
        // Both bounds are inclusive: an entry dated exactly at start or stop is kept, because
        // isAfter and isBefore return false for equal instants.
        if (start.isAfter(entryDate) || stop.isBefore(entryDate)) {
            // ignore entries beyond range
            return;
        }
        // The size is taken before the paths are filtered, so paths removed later still count.
        // With the default limit of 30, an entry that touches 31 paths is skipped and one that
        // touches 30 is kept.
        if (historyEntry.size() > maxCochangeCount) {
            // ignore entries with too many co-changes
            return;
        }

        // The date bounds are updated before the paths are filtered, so an entry whose paths are
        // all removed below still widens the reported range.
        if (Objects.isNull(maxStartInHistory) || entryDate.isBefore(maxStartInHistory)) {
            // history min date
            maxStartInHistory = entryDate;
        }

        if (Objects.isNull(maxStopInHistory) || entryDate.isAfter(maxStopInHistory)) {
            // history max date
            maxStopInHistory = entryDate;
        }

        // The validator is rebuilt for every entry, which copies the matrix variables into a new
        // set on each call.
        final Optional<Predicate<String>> pathValidator = getOptionalPathValidator(matrix);

        final Iterator<HistoryPath> iter = historyEntry.iterator();
        while (iter.hasNext()) {
            final HistoryPath p = iter.next();
            final String processedPath = nameProcessors.preProcess(p.getPath());
            // A path whose preprocessed form is empty (a name the name processors reject) is
            // always dropped. With a matrix, a path is also dropped unless its preprocessed form
            // is a matrix variable, so matrix names must already be preprocessed.
            if (StringUtils.isEmpty(processedPath)
                    || pathValidator.filter(validator -> !validator.test(processedPath)).isPresent()) {
                // The path is removed through the iterator, so the caller's entry itself loses it,
                // and kept paths are rewritten in place.
                iter.remove();
            } else {
                p.setPath(processedPath);
            }
        }

        // The builder receives the changed entry, which may by now hold no paths.
        builder.processHistoryEntry(historyEntry);
    }

    private Optional<Predicate<String>> getOptionalPathValidator(Optional<DependencyMatrix<String>> matrix) {
        return matrix.map(m -> createPathValidator(m));
    }

    private Predicate<String> createPathValidator(DependencyMatrix<String> matrix) {
        Predicate<String> pathValidator = StringUtils::isNotEmpty;
        // Copying the variables into a HashSet gives a constant-time membership check for each
        // path.
        final Set<String> primaryVariables = new HashSet<>(matrix.getVariables());
        pathValidator = pathValidator.and(path -> primaryVariables.contains(path));
        return pathValidator;
    }

    /**
     * Try to load primary variables list and determine if matrix-based validation should be applied while parsing
     *
     * @param args
     * @return
     */
    protected Optional<DependencyMatrix<String>> getOptionValidateMatrixPath(CommandLine args) {
        if (args.hasOption("matrix")) {
            final DependencyMatrix<String> matrix =
                matrixFileService.load(Paths.get(args.getOptionValue("matrix")));
            // A null result from load turns matrix validation off instead of failing.
            return Optional.ofNullable(matrix);
        }

        return Optional.empty();
    }

    /**
     * Save dependency matrix
     *
     * @param builder
     * @param outputPath
     * @param console
     */
    protected Path saveMatrix(
            HistoryDependencyMatrixBuilder builder,
            Path outputPath,
            Console console
    ) {
        final SimpleDependencyMatrix<String> matrix = builder.build();
        // An empty matrix is not written. The warning is shown and the output path is returned
        // unchanged, so the return value alone does not show whether a file was saved.
        if (matrix.getSize() == 0) {
            logger.warn("Matrix size is zero");
            console.println(resources.getString("empty.matrix.warning"));
            return outputPath;
        };
        return matrixFileService.saveWithExtension(matrix, outputPath);
    }

    protected Pair<OffsetDateTime, OffsetDateTime> parseDateTimeRange(CommandLine args) {
        OffsetDateTime start = null;
        if (args.hasOption("start")) {
            // ISO_OFFSET_DATE_TIME requires a date, a time and an offset such as +01:00. Text
            // without an offset makes parse throw DateTimeParseException, which this method does
            // not catch.
            start = OffsetDateTime.parse(
                    args.getOptionValue("start"),
                    DateTimeFormatter.ISO_OFFSET_DATE_TIME
            );
        } else {
            // MIN and MAX make a missing bound accept every entry date.
            start = OffsetDateTime.MIN;
        }

        OffsetDateTime stop = null;
        if (args.hasOption("stop")) {
            stop = OffsetDateTime.parse(
                    args.getOptionValue("stop"),
                    DateTimeFormatter.ISO_OFFSET_DATE_TIME
            );
        } else {
            stop = OffsetDateTime.MAX;
        }

        return Pair.of(start, stop);
    }

    protected void saveParamsOutput(CommandLine args) {
        // Callers check that the paramsOutputFile option is present before calling this method.
        final HistoryResult result = new HistoryResult(getDateFormat(maxStartInHistory), getDateFormat(maxStopInHistory));
        jsonExportService.saveWithExtension(result, Paths.get(args.getOptionValue("paramsOutputFile")));
    }

    private String getDateFormat(OffsetDateTime dateTime) {
        if (Objects.nonNull(dateTime)) {
            // Only the calendar date is kept; the time and the offset are dropped.
            return dateTime.format(DateTimeFormatter.ISO_LOCAL_DATE);
        } else {
            // An empty string stands for a range in which no entry was accepted.
            return "";
        }
    }
}
