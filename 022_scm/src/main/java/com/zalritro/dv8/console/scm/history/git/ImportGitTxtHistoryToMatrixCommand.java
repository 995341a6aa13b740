/*
 * Builds a co-change dependency matrix from a Git log stored as a text file. execute parses the
 * same arguments as the repository-based command. loadHistoryMatrix then reads the whole file with
 * GitLogParser, closes it, and passes each entry to the inherited processHistoryEntry filter.
 * Loading, saving and the optional params output run in one try block, so file failures are mapped
 * to the history error codes.
 */
package com.zalritro.dv8.console.scm.history.git;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.scm.history.AbstractImportHistoryToMatrixCommand;
import com.zalritro.dv8.console.scm.history.ErrorCodeRegistry;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.scm.history.HistoryDependencyMatrixBuilder;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.git.GitLogParser;
import com.zalritro.dv8.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Convert Git-related files to dependency matrix
 *
 */
public class ImportGitTxtHistoryToMatrixCommand extends AbstractImportHistoryToMatrixCommand {

    private static final Logger logger = LogManager.getLogger(ImportGitTxtHistoryToMatrixCommand.class);

    /**
     * Uses the same bundle as the parent, so depend.name resolves to the shared dependency name.
     */
    private static final ResourceBundle resources = ResourceUtils.bundleFor(AbstractImportHistoryToMatrixCommand.class);

    @Override
    public String getName() {
        return "scm:history:gittxt:convert-matrix";
    }

    @Override
    public String getSimpleName() {
        return "gittxt-convert-matrix";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        if (invalidArgList(console, args)) {
            return;
        }

        // The left path is the log file to read; the right path is where the matrix is written.
        final Pair<Path, Path> paths = getIOPathsPair(args);
        final Path historyPath = paths.getLeft();
        final Path outputPath = paths.getRight();

        Pair<OffsetDateTime, OffsetDateTime> dateTimeRange = parseDateTimeRange(args);

        // Default co-change limit. A given value replaces it, and 0 or negative values are
        // accepted as they are.
        int maxCochangeCount = 30;
        if (args.hasOption("maxCochangeCount")) {
            try {
                maxCochangeCount = Integer.parseInt(args.getOptionValue("maxCochangeCount"));
            } catch (NumberFormatException ex) {
                logger.warn("Invalid maximum cochange count number", ex);
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_MAX_COCHANGE_COUNT, ex);
            }
        }

        final HistoryDependencyMatrixBuilder builder = new HistoryDependencyMatrixBuilder(
                new DependencyType(
                        DependencyType.typeId(0, 1, 1),
                        resources.getString("depend.name"),
                        true
                )
        );

        // The date range and the limit are parsed before this block, so their errors are not
        // mapped to the history error codes.
        try {
            loadHistoryMatrix(
                    builder,
                    historyPath,
                    dateTimeRange.getLeft(),
                    dateTimeRange.getRight(),
                    getOptionValidateMatrixPath(args),
                    maxCochangeCount
            );

            saveMatrix(builder, outputPath, console);

            if (args.hasOption("paramsOutputFile")) {
                saveParamsOutput(args);
            }
        } catch (NoSuchFileException ex) {
            // File not found
            throw DeviateExceptionBuilder.build(
                    ErrorCodeRegistry.HISTORY_FILE_NOT_FOUND,
                    ex, ErrorCodeRegistry.FILE_ARG, historyPath.toString()
            );
        } catch (IOException | NumberFormatException ex) {
            logger.warn("Unable to import history file", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.HISTORY_FILE_READ_ERROR, ex);
        }
    }

    /**
     * Load history into co-change matrix
     *
     * @param builder
     * @param historyPath
     * @param start
     * @param stop
     * @throws IOException
     */
    void loadHistoryMatrix(
            HistoryDependencyMatrixBuilder builder,
            Path historyPath,
            OffsetDateTime start,
            OffsetDateTime stop,
            Optional<DependencyMatrix<String>> matrix,
            double maxCochangeCount
    ) throws IOException {
        final List<HistoryEntry> entries;
        // try-with-resources closes the stream as soon as parsing ends, before any entry is
        // processed.
        try (InputStream input = Files.newInputStream(historyPath, StandardOpenOption.READ)) {
            // The whole log is parsed into a list in memory before any filtering starts.
            entries = GitLogParser.load(input);
        }
        // Entries are filtered and added in the order the parser returned them.
        for (HistoryEntry entry : entries) {
            processHistoryEntry(entry, builder, start, stop, matrix, maxCochangeCount);
        }
    }

}
