/*
 * Gathers change-cost data from revision history and turns it into report figures. execute chooses
 * the source: a non-empty changeCostPath param makes it copy that input folder into the list
 * folder; otherwise, when history is included, it runs the scm change-cost command built from
 * getCommandName and getOptions. Either path may set the include-change-cost-list flag, which
 * ArchRootDebtCommand reads when it builds its options, so this execute has to run first for that
 * option to appear. report then loads the structure DSM and reads the change-cost file with
 * ChangeCostParser. It totals churn and commits over the DSM's variables and adds target-issue
 * figures and per-file tables when they apply.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.debtexport.content.ChangeCostParser;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.constant.IssueListKey;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixFileService;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;
import com.zalritro.dv8.util.StringFormatUtil;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;

public class ChangeCostCommand extends AbstractReportCommand {

  public static final String COMMAND_PREFIX = "scm.changeCost.";
  public static final String SCM_CHANGE_COST_FOLDER_KEY = "changeCostPath";

  public static final String SCM_LOG_COMMITS = "scmlogcommits";
  public static final String SCM_LOG_LOC = "scmlogloc";
  public static final String SCM_TARGET_COUNT = "scmtargetcount";
  public static final String SCM_TARGET_COMMITS = "scmtargetcommits";
  public static final String SCM_TARGET_LOC = "scmtargetloc";
  public static final String HAS_TARGET = "reporthastarget";

  public static final String TARGET_ISSUE_CSV = "targetissuecsv";
  public static final String REGEX = "regex";

  @Override
  public void execute(Shell shell, ArchReportParams params) throws IOException {

    // A null or empty changeCostPath falls through to the history branch. The copy branch never
    // runs the scm command and sets the flag without checking that the change-cost file exists.
    if (Objects.nonNull(params.get(SCM_CHANGE_COST_FOLDER_KEY)) && !params.get(SCM_CHANGE_COST_FOLDER_KEY).isEmpty()) {
      Path inputChangeCostFolder = params.getInputPath(Paths.get(params.get(SCM_CHANGE_COST_FOLDER_KEY)));
      FileUtils.copyDirectory(inputChangeCostFolder.toFile(), params.getOutputPath(ArchReportParams.LIST_FOLDER_PATH).toFile());
      params.setIncludeChangeCostList(true);
    } else if (params.isIncludeHistory()) {
      super.execute(shell, params);

      // The flag is set only if the command actually wrote the change-cost file, so a run that
      // produced nothing leaves it unchanged.
      if (Files.exists(params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH))) {
        params.setIncludeChangeCostList(true);
      }
    }
  }

  @Override
  public String getCommandName(ArchReportParams params) {
    // Only git, svntxt and gittxt map to a command; any other value ends in
    // INVALID_REVISION_HISTORY_TYPE.
    switch (params.get("revisionHistoryType")) {
      case "git":
        return "scm:history:git:change-cost";
      case "svntxt":
        return "scm:history:svntxt:change-cost";
      case "gittxt":
        return "scm:history:gittxt:change-cost";
      default:
        throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_REVISION_HISTORY_TYPE);
    }
  }

  @Override
  public String getCommandPrefix() {
    return COMMAND_PREFIX;
  }

  @Override
  public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
    List<String> options = super.getOptions(command, params);

    options.add("-outputFolder");
    options.add(params.getOutputPath(ArchReportParams.LIST_FOLDER_PATH).toString());

    if (isIncludeTargetIssueFile(params)) {
      options.add("-targetissuecsv");
      options.add(getInputPath(params, "changeCostTargetIssuePath").toString());
    }

    if (params.containsKey("revisionHistoryCochangeThreshold")) {
      options.add("-maxCochangeCount");
      options.add(params.get("revisionHistoryCochangeThreshold"));
    }

    if (params.containsKey("changeCostTargetIssueIdPattern")) {
      options.add("-regex");
      options.add(params.get("changeCostTargetIssueIdPattern"));
    }

    if (params.containsKey("revisionHistoryStart")) {
      options.add("-start");
      options.add(params.get("revisionHistoryStart"));
    }

    if (params.containsKey("revisionHistoryStop")) {
      options.add("-stop");
      options.add(params.get("revisionHistoryStop"));
    }

    String path;
    // The history source is the last, positional argument. revisionHistoryPath is resolved against
    // the output path; without it, sourceCodePath is resolved against the input path and used
    // instead.
    if (params.containsKey("revisionHistoryPath")) {
      path = params.getOutputPath(Paths.get(params.get("revisionHistoryPath"))).toString();
    } else {
      path = params.getInputPath(Paths.get(params.get("sourceCodePath"))).toString();
    }

    options.add(path);

    return options;
  }

  /**
   * Returns true only when the key is present with a non-null value; an empty string still counts
   * as included.
   */
  public boolean isIncludeTargetIssueFile(ArchReportParams params) {
    if (params.containsKey("changeCostTargetIssuePath") && Objects.nonNull(params.get("changeCostTargetIssuePath"))) {
      return true;
    }

    return false;
  }

  public Path getInputPath(ArchReportParams params, String key) {
    return params.getInputPath(Paths.get(params.get(key)));
  }

  @Override
  public boolean needExtendedConfig(ArchReportParams params) {
    return params.containsKey("revisionHistoryExtendedConfig");
  }

  @Override
  public String getExtendedConfigPath(ArchReportParams params) {
    return params.get("revisionHistoryExtendedConfig");
  }

  @Override
  public void report(ArchReport report, ArchReportParams params) {
    Path path = params.getOutputPath(ArchReportParams.CHANGE_COST_FILE_PATH);
    // Both the validity check and an existing change-cost file are needed. Otherwise the four
    // commit and LOC figures are shown as "-", and the target count and has-target keys are not
    // set here.
    if (isCommandValid(params) && Files.exists(path)) {
      // The DSM is loaded only for its variable list, which limits every total below to files in
      // the structure DSM.
      Path dsmPath = params.getOutputPath(ArchReportParams.STRUCTURE_DSM_PATH);
      DependencyMatrixFileService service = new SimpleDependencyMatrixFileService();
      DependencyMatrix<String> matrix = service.load(dsmPath);
      reportChanges(matrix, report, params, path);
    } else {
      report.setHashValue(SCM_LOG_COMMITS, "-");
      report.setHashValue(SCM_LOG_LOC, "-");
      report.setHashValue(SCM_TARGET_COMMITS, "-");
      report.setHashValue(SCM_TARGET_LOC, "-");
    }
  }

  /**
   * Total churn and commit figures are always written. Target totals and "yes" are written only
   * when the parser finds target issues, while the target issue count depends only on the issue
   * file existing. Per-file tables are added only when file stats are on.
   */
  private void reportChanges(DependencyMatrix<String> matrix, ArchReport report, ArchReportParams params, Path path) {
    ChangeCostParser changeCostParser = new ChangeCostParser(path);
    reportChangeChurn(matrix, report, changeCostParser);
    reportChangeCount(matrix, report, changeCostParser);
    if (changeCostParser.isIncludeTargetIssue()) {
      report.setHashValue(HAS_TARGET, "yes");
      reportTargetChurn(matrix, report, changeCostParser);
      reportTargetCount(matrix, report, changeCostParser);

      if (params.isFileStatOn()) {
        reportIssueList(report, changeCostParser.getTargetIssueMap(), IssueListKey.TARGET_ISSUE.getKey());
        reportIssueList(report, changeCostParser.getTargetCommitMap(), IssueListKey.TARGET_CHANGE_COUNT.getKey());
        reportIssueList(report, changeCostParser.getTargetChurnMap(), IssueListKey.TARGET_CHURN.getKey());
      }
    }

    reportTargetIssue(report, params);

    if (params.isFileStatOn()) {
      reportIssueList(report, changeCostParser.getChangeCommitMap(), IssueListKey.CHANGE_COUNT.getKey());
      reportIssueList(report, changeCostParser.getChangeChurnMap(), IssueListKey.CHANGE_CHURN.getKey());
    }
  }

  /**
   * Values become strings through String.valueOf, so 12.0 is stored as "12.0" rather than "12".
   */
  private void reportIssueList(ArchReport report, Map<String, Double> map, String key) {
    Map<String, String> result = new HashMap<>();
    for (String fileName : map.keySet()) {
      result.put(fileName, String.valueOf(map.get(fileName)));
    }
    report.setTableHashValue(key, result);
  }

  private void reportTargetChurn(DependencyMatrix<String> matrix, ArchReport report, ChangeCostParser changeCostParser) {
    Map<String, Double> map = changeCostParser.getTargetChurnMap();
    // The churn map is first filtered to DSM variables, then summed by the parser into an int.
    // getLongIntegerString formats that int for the report.
    int sum = changeCostParser.computeTotalMeasureValue(changeCostParser.filter(map, matrix.getVariables()));
    report.setHashValue(SCM_TARGET_LOC, StringFormatUtil.getLongIntegerString(sum));
  }

  private void reportTargetCount(DependencyMatrix<String> matrix, ArchReport report, ChangeCostParser changeCostParser) {
    Map<String, Set<String>> map = changeCostParser.getTargetCommitSetMap();
    // Commit data is kept as a set of commits per file, so the count uses the set-based filter and
    // total rather than the value-based ones used for churn.
    int sum = changeCostParser.computeTotalMeasureCommit(changeCostParser.filterSet(map, matrix.getVariables()));
    report.setHashValue(SCM_TARGET_COMMITS, StringFormatUtil.getLongIntegerString(sum));
  }

  private void reportChangeChurn(DependencyMatrix<String> matrix, ArchReport report, ChangeCostParser changeCostParser) {
    Map<String, Double> map = changeCostParser.getChangeChurnMap();
    int sum = changeCostParser.computeTotalMeasureValue(changeCostParser.filter(map, matrix.getVariables()));
    report.setHashValue(SCM_LOG_LOC, StringFormatUtil.getLongIntegerString(sum));
  }

  private void reportChangeCount(DependencyMatrix<String> matrix, ArchReport report, ChangeCostParser changeCostParser) {
    Map<String, Set<String>> map = changeCostParser.getChangeCommitSetMap();
    int sum = changeCostParser.computeTotalMeasureCommit(changeCostParser.filterSet(map, matrix.getVariables()));
    report.setHashValue(SCM_LOG_COMMITS, StringFormatUtil.getLongIntegerString(sum));
  }

  // Counts the distinct issue ids (first column) in the issue list file, skipping its header row.
  @SneakyThrows
  private void reportTargetIssue(ArchReport report, ArchReportParams params) {
    // When the issue file is absent, the target count key is never set.
    Path path = params.getOutputPath(ArchReportParams.LIST_FOLDER_PATH).resolve(IssueListKey.ISSUE_FILE.getKey());
    if (Files.exists(path)) {
      try (Reader reader = Files.newBufferedReader(path)) {
        CSVReaderBuilder builder = new CSVReaderBuilder(reader);
        CSVReader csvReader = builder.withSkipLines(1).build();
        Set<String> issues = csvReader.readAll().stream()
            .map((row) -> row[0])
            .collect(Collectors.toSet());
        report.setHashValue(SCM_TARGET_COUNT, StringFormatUtil.getLongIntegerString(issues.size()));
      } catch (IOException e) {
        // An I/O failure while reading becomes a FILE_READ_ERROR exception; @SneakyThrows lets
        // other checked exceptions pass without a throws clause.
        throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e);
      }
    }
  }
}
