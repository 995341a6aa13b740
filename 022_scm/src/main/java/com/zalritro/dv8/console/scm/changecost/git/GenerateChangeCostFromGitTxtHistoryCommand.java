/*
 * Builds a change-cost report from a git log saved as a text file. execute gathers the same
 * command-line options as the repository variant, opens the history path as a stream, parses it
 * with GitLogParser and passes the entries and filters to the inherited ChangeCostService. File
 * and parse failures become change-cost error codes.
 */
package com.zalritro.dv8.console.scm.changecost.git;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.scm.changecost.AbstractGenerateChangeCostCommand;
import com.zalritro.dv8.console.scm.history.ErrorCodeRegistry;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.git.GitLogParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Concrete implementation of GenerateChangeCostCommand for git text log
 * history files
 */
public class GenerateChangeCostFromGitTxtHistoryCommand extends AbstractGenerateChangeCostCommand {

  private static final Logger logger = LogManager.getLogger(GenerateChangeCostFromGitTxtHistoryCommand.class);

  @Override
  public String getName() {
    return "scm:history:gittxt:change-cost";
  }

  @Override
  public String getSimpleName() {
    return "gittxt-change-cost";
  }

  @Override
  @SneakyThrows
  public void execute(final Console console, final CommandLine args) {
    if (invalidArgList(console, args)) {
      return;
    }

    // Defaults to 30. A non-numeric value fails here with the history registry's
    // INVALID_MAX_COCHANGE_COUNT; this happens outside the try below, so it is not reported as a
    // read error.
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
    final Pair<OffsetDateTime, OffsetDateTime> dateTimeRange = parseDateTimeRange(args);
    final String regex = getRegex(args);

    final Path targetIssueCsv = getTargetIssueCsvPath(args);
    // Null when no targetissuecsv option is given. A CSV read failure is raised by getIssueSet
    // before the history file is opened.
    final Set<String> issues = getIssueSet(targetIssueCsv);

    // The stream stays open until calculateChangeCost returns, so the catches below cover failures
    // from both parsing and the cost calculation.
    try (final InputStream input = Files.newInputStream(historyPath, StandardOpenOption.READ)) {
      final List<HistoryEntry> entries = GitLogParser.load(input);
      changeCostService.calculateChangeCost(dateTimeRange.getLeft(), dateTimeRange.getRight(), regex, outputPath,
          entries, issues, maxCochangeCount);
    } catch (final NoSuchFileException ex) {
      // NoSuchFileException is a subclass of IOException, so this narrower catch must come first;
      // it reports a missing history file as HISTORY_FILE_NOT_FOUND with its path.
      throw DeviateExceptionBuilder.build(
          com.zalritro.dv8.console.scm.changecost.ErrorCodeRegistry.HISTORY_FILE_NOT_FOUND, ex, "file",
          historyPath.toString());
    } catch (final IOException | NumberFormatException ex) {
      // Any other I/O or number-format failure is logged at warn level and rethrown as
      // CHANGECOST_FILE_READ_ERROR, which carries the cause but no file argument.
      logger.warn("Unable to generate change space file", ex);
      throw DeviateExceptionBuilder.build(
          com.zalritro.dv8.console.scm.changecost.ErrorCodeRegistry.CHANGECOST_FILE_READ_ERROR, ex);
    }
  }
}
