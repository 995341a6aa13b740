/*
 * Builds a change-cost report from a git repository. execute reads the co-change limit, the input
 * and output paths, the date range, the regex and an optional issue set from the command line. It
 * then loads the repository at the input path with the injected GitLoader and passes its history
 * entries, with those filters, to the inherited ChangeCostService.
 */
package com.zalritro.dv8.console.scm.changecost.git;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.scm.changecost.AbstractGenerateChangeCostCommand;
import com.zalritro.dv8.console.scm.history.ErrorCodeRegistry;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.scm.Repository;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.git.GitLoader;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Concrete implementation of GenerateChangeCostCommand for git history
 * repositories
 */
public class GenerateChangeCostFromGitHistoryCommand extends AbstractGenerateChangeCostCommand {

    /**
     * Must be set through setGitLoader before execute is called.
     */
    private GitLoader gitLoader;

    @Override
    public String getName() {
        return "scm:history:git:change-cost";
    }

    @Override
    public String getSimpleName() {
        return "git-change-cost";
    }

    @Override
    public void execute(final Console console, final CommandLine args) {
        if (invalidArgList(console, args)) {
            return;
        }

        // Defaults to 30 when the option is absent. A value such as "50" is parsed to 50, while
        // "abc" raises the history registry's INVALID_MAX_COCHANGE_COUNT before any file is
        // opened.
        int maxCochangeCount = 30;
          if (args.hasOption("maxCochangeCount")) {
        try {
          maxCochangeCount = Integer.parseInt(args.getOptionValue("maxCochangeCount"));
        } catch (NumberFormatException ex) {
          throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_MAX_COCHANGE_COUNT, ex);
        }
           }

        final Pair<Path, Path> entry = getIOPathsPair(args);
        final Path historyPath = entry.getLeft();
        final Path outputPath = entry.getRight();
        // Every option, including the issue CSV, is read before the repository is loaded, so a
        // malformed date or an unreadable CSV fails first. issues stays null when no
        // targetissuecsv option is given.
        final Pair<OffsetDateTime, OffsetDateTime> dateTimeRange = parseDateTimeRange(args);
        final String regex = getRegex(args);

        final Path targetIssueCsv = getTargetIssueCsvPath(args);
        final Set<String> issues = getIssueSet(targetIssueCsv);

        final Repository repo = gitLoader.load(historyPath);
        // A null repository from the loader is reported as this package's IMPORT_REPO_ERROR, with
        // the history path as the file argument.
        if (Objects.nonNull(repo)) {
            final List<HistoryEntry> entries = repo.getHistoryEntries();
            changeCostService.calculateChangeCost(dateTimeRange.getLeft(), dateTimeRange.getRight(), regex, outputPath,
                    entries, issues, maxCochangeCount);
        } else {
            throw DeviateExceptionBuilder.build(
                    com.zalritro.dv8.console.scm.changecost.ErrorCodeRegistry.IMPORT_REPO_ERROR,
                    "file", historyPath.toString());
        }
    }

    /**
     * @param gitLoader the gitLoader to set
     */
    public void setGitLoader(final GitLoader gitLoader) {
        this.gitLoader = gitLoader;
    }
}
