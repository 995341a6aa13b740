/*
 * Builds a co-change dependency matrix from a Git repository read through GitLoader. execute
 * checks the arguments and resolves the repository path, the output path, the date range and the
 * co-change limit. loadHistoryMatrix then passes each history entry of the repository to the
 * inherited processHistoryEntry filter, and the matrix is saved afterwards. The earliest and
 * latest accepted dates gathered while loading are written to a params file only when
 * paramsOutputFile is given. gitLoader must be injected before execute runs.
 */
package com.zalritro.dv8.console.scm.history.git;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.scm.history.AbstractImportHistoryToMatrixCommand;
import com.zalritro.dv8.console.scm.history.ErrorCodeRegistry;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.scm.Repository;
import com.zalritro.dv8.scm.history.HistoryDependencyMatrixBuilder;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.git.GitLoader;
import com.zalritro.dv8.util.ResourceUtils;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Convert Git-related files to dependency matrix
 * <p/>
 *
 */
public class ImportGitHistoryToMatrixCommand extends AbstractImportHistoryToMatrixCommand {

    private static final Logger logger = LogManager.getLogger(ImportGitHistoryToMatrixCommand.class);

    /**
     * Reads the bundle of the abstract parent, so the dependency name is the same one the text-log
     * command uses.
     */
    private static final ResourceBundle resources = ResourceUtils.bundleFor(AbstractImportHistoryToMatrixCommand.class);

    private GitLoader gitLoader;

    @Override
    public String getName() {
        return "scm:history:git:convert-matrix";
    }

    @Override
    public String getSimpleName() {
        return "git-convert-matrix";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // invalidArgList does the reporting, so the command only stops here.
        if (invalidArgList(console, args)) {
            return;
        }

        final Pair<Path, Path> paths = getIOPathsPair(args);
        final Path historyPath = paths.getLeft();
        final Path outputPath = paths.getRight();

        Pair<OffsetDateTime, OffsetDateTime> dateTimeRange = parseDateTimeRange(args);

        // Default limit when the option is absent; entries that touch more paths than this are
        // skipped.
        int maxCochangeCount = 30;
        if (args.hasOption("maxCochangeCount")) {
            try {
                // Any integer is accepted. A value of 0 skips every entry that touches a path, and
                // a negative value also skips empty entries.
                maxCochangeCount = Integer.parseInt(args.getOptionValue("maxCochangeCount"));
            } catch (NumberFormatException ex) {
                logger.warn("Invalid maximum cochange count number", ex);
                // A non-numeric value aborts the command before the repository is loaded.
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_MAX_COCHANGE_COUNT, ex);
            }
        }

        // The builder carries one dependency type, whose display name comes from the depend.name
        // resource.
        final HistoryDependencyMatrixBuilder builder = new HistoryDependencyMatrixBuilder(
                new DependencyType(
                        DependencyType.typeId(0, 1, 1),
                        resources.getString("depend.name"),
                        true
                )
        );

        // These calls run outside any try block, so exceptions from loading and saving propagate
        // unchanged.
        loadHistoryMatrix(
                builder,
                historyPath,
                dateTimeRange.getLeft(),
                dateTimeRange.getRight(),
                getOptionValidateMatrixPath(args),
                maxCochangeCount
        );

        // The returned path is not used; for an empty matrix the only result is a console warning.
        saveMatrix(builder, outputPath, console);

        if (args.hasOption("paramsOutputFile")) {
            saveParamsOutput(args);
        }
    }

    /**
     * Load history into co-change matrix
     *
     * @param builder
     * @param codebasePath
     * @param start
     * @param stop
     */
    void loadHistoryMatrix(
            HistoryDependencyMatrixBuilder builder,
            Path codebasePath,
            OffsetDateTime start,
            OffsetDateTime stop,
            Optional<DependencyMatrix<String>> matrix,
            int maxCochangeCount
    ) {
        // A null repository is reported as an import error that names the given path.
        final Repository repo = gitLoader.load(codebasePath);
        if (Objects.nonNull(repo)) {
            final List<HistoryEntry> entries = repo.getHistoryEntries();
            for (HistoryEntry entry : entries) {
                // The int limit widens to double for the shared filter.
                processHistoryEntry(entry, builder, start, stop, matrix, maxCochangeCount);
            }
        } else {
            throw DeviateExceptionBuilder.build(
                    ErrorCodeRegistry.IMPORT_REPO_ERROR,
                    ErrorCodeRegistry.FILE_ARG, codebasePath.toString()
            );
        }
    }

    public void setGitLoader(GitLoader gitLoader) {
        this.gitLoader = gitLoader;
    }
}
