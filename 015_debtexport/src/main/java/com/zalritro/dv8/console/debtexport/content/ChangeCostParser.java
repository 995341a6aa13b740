package com.zalritro.dv8.console.debtexport.content;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.debtexport.ErrorCodeRegistry;
import com.zalritro.dv8.console.debtexport.general.ListType;
import com.zalritro.dv8.constant.ChangeCostFieldName;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.scm.model.ModifiedFile;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import gnu.trove.map.TObjectDoubleMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse the change cost file.
 *
 */
public class ChangeCostParser {

  private static final Logger logger = LogManager.getLogger(ChangeCostParser.class);
  private final List<String[]> changeCostList;
  private final Map<String, Integer> headerIndexMap;
  private final Map<String, Double> changeChurnMap;
  private final Map<String, Double> targetChurnMap;
  private final Map<String, Double> changeCommitMap;
  private final Map<String, Double> targetCommitMap;
  private final Map<String, Double> targetIssueMap;
  private final Map<String, Set<String>> changeCommitSetMap;
  private final Map<String, Set<String>> targetCommitSetMap;
  private final Map<String, Set<String>> targetIssueSetMap;

  public ChangeCostParser(Path path) {
    try (BufferedReader br = Files.newBufferedReader(path)) {
      CSVReaderBuilder builder = new CSVReaderBuilder(br);
      CSVReader csvReader = builder.build();
      List<String> headers = Arrays.asList(csvReader.readNext());
      headerIndexMap = ChangeCostFieldName.getHeaderIndexMap(headers); // change cost csv need to have full headers
      // (the order does not matter)

      changeCostList = csvReader.readAll();

      changeChurnMap = buildChurnMap("CommitId");
      targetChurnMap = buildChurnMap("IssueId");

      changeCommitSetMap = buildCommitSetMap("CommitId");
      targetCommitSetMap = buildCommitSetMap("IssueId");
      targetIssueSetMap = buildIssueSetMap(); // each issue is counted once per file, however many rows mention it.

      changeCommitMap = buildCountMap(changeCommitSetMap);
      targetCommitMap = buildCountMap(targetCommitSetMap);
      targetIssueMap = buildCountMap(targetIssueSetMap); // number of distinct issues per file.

    } catch (IOException e) {
      logger.warn("Can not open the file");
      throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, e);
    }

  }

  private String getNonEmptyOrDefault(String input, String fileName) {
    String result = fileName;
    if (!Objects.isNull(input) && !input.isEmpty()) {
      result = input;
    }
    return result;
  }

  private Map<String, Set<String>> buildIssueSetMap() {

    Map<String, Set<String>> issueMap = new HashMap<>();

    String fileName = null;
    for (String[] cost : changeCostList) {
      fileName = getNonEmptyOrDefault(cost[headerIndexMap.get("FileName")], fileName);

      String key = cost[headerIndexMap.get("IssueId")];

      if (Objects.nonNull(key) && !key.isEmpty()) {
        Set<String> issueIds = issueMap.getOrDefault(fileName, new HashSet<>());
        issueIds.add(key);
        issueMap.put(fileName, issueIds);
      }
    }

    return issueMap;
  }

  private Map<String, Double> buildCountMap(Map<String, Set<String>> changeMap) {

    Map<String, Double> countMap = new HashMap<>();

    for (String key : changeMap.keySet()) {
      Set<String> commits = changeMap.get(key);
      countMap.put(key, (double) commits.size());
    }

    return countMap;
  }

  /**
   * To check whether the csv contains the target issues.
   * 
   * @return true if the csv contains the issue id, otherwise false.
   */
  public boolean isIncludeTargetIssue() {
    return changeCostList.stream().anyMatch(row -> {
      String issueId = row[headerIndexMap.get("IssueId")];
      if (Objects.nonNull(issueId) && !issueId.isEmpty()) {
        return true;
      }
      return false;
    });
  }

  /**
   * Filter the measure values by only keep the measure of the given nodes.
   * 
   * @param measureMap measure value per file
   * @param nodes files to keep
   * @return the measure values of the nodes found in the measureMap
   */
  public Map<String, Double> filter(Map<String, Double> measureMap, Collection<String> nodes) {
    Map<String, Double> filtered = new HashMap<>();

    for (String node : nodes) {
      double value = computeValue(node, measureMap);
      if (value >= 0.0) {
        filtered.put(node, value);
      }
    }

    return filtered;
  }

  /**
   * Filter the measure sets by only keep the measure of the given nodes.
   * 
   * @param measureMap measure set per file
   * @param nodes files to keep
   * @return the measure sets of the nodes found in the measureMap
   */
  public Map<String, Set<String>> filterSet(Map<String, Set<String>> measureMap, Collection<String> nodes) {
    Map<String, Set<String>> filtered = new HashMap<>();

    for (String node : nodes) {
      if (measureMap.containsKey(node)) {
        filtered.put(node, measureMap.get(node));
      }
    }

    return filtered;
  }

  private double computeValue(String node, Map<String, Double> measureMap) {
    for (String key : measureMap.keySet()) {
      if (key.equals(node)) {
        return measureMap.get(key);
      }
    }
    return -1.0;
  }

  /**
   * count the distinct entries over all the sets in the measureMap.
   * 
   * @param measureMap measure list
   * @return the number of distinct entries
   */
  public int computeTotalMeasureCommit(Map<String, Set<String>> measureMap) {
    Set<String> sum = new HashSet<>();
    for (String key : measureMap.keySet()) {
      sum.addAll(measureMap.get(key));
    }
    return sum.size();
  }

  /**
   * sum all the measures in the measureMap.
   * 
   * @param measureMap measure list
   * @return the total measure value
   */
  public int computeTotalMeasureValue(Map<String, Double> measureMap) {
    int total = 0;
    for (String key : measureMap.keySet()) {
      total += measureMap.get(key);
    }
    return total;
  }

  public void processBugFreq(TObjectDoubleMap<String> config, List<String> listTypes, StringBuilder builder,
      Map<String, Map<String, Double>> measureMaps, Map<String, Map<String, Set<String>>> measureSetMaps,
      DependencyMatrix<String> matrix, ListType bf) {
    processChangeCount(config, listTypes, builder, measureMaps, measureSetMaps, matrix, bf, targetCommitSetMap,
        targetCommitMap);
  }

  public void processChangeFreq(TObjectDoubleMap<String> config, List<String> listTypes, StringBuilder builder,
      Map<String, Map<String, Double>> measureMaps, Map<String, Map<String, Set<String>>> measureSetMaps,
      DependencyMatrix<String> matrix, ListType cf) {
    processChangeCount(config, listTypes, builder, measureMaps, measureSetMaps, matrix, cf, changeCommitSetMap,
        changeCommitMap);
  }

  public void processBugChurn(TObjectDoubleMap<String> config, List<String> listTypes, StringBuilder builder,
      Map<String, Map<String, Double>> measureMaps, DependencyMatrix<String> matrix, ListType bc) {
    processChurn(config, listTypes, builder, measureMaps, matrix, bc, targetChurnMap);
  }

  public void processChangeChurn(TObjectDoubleMap<String> config, List<String> listTypes, StringBuilder builder,
      Map<String, Map<String, Double>> measureMaps, DependencyMatrix<String> matrix, ListType cc) {
    processChurn(config, listTypes, builder, measureMaps, matrix, cc, changeChurnMap);
  }

  public void processChurn(TObjectDoubleMap<String> config, List<String> listTypes, StringBuilder builder,
      Map<String, Map<String, Double>> measureMaps, DependencyMatrix<String> matrix, ListType listType,
      Map<String, Double> churnMap) {
    String name = listType.toString();
    listTypes.add(name);
    builder.append(listType.getHeader());
    Map<String, Double> measureMap = filter(churnMap, matrix.getVariables());
    measureMaps.put(name, measureMap);
    config.put(name, computeTotalMeasureValue(measureMap));
  }

  private Map<String, Set<String>> buildCommitSetMap(String field) {

    Map<String, Set<String>> commitIdMap = new HashMap<>();

    String fileName = null;
    for (String[] cost : changeCostList) {

      String key = cost[headerIndexMap.get(field)];

      String commitId = cost[headerIndexMap.get("CommitId")];

      fileName = getNonEmptyOrDefault(cost[headerIndexMap.get("FileName")], fileName);

      if (Objects.nonNull(key) && !key.isEmpty()) {
        Set<String> commitIds = commitIdMap.getOrDefault(fileName, new HashSet<>());
        commitIds.add(commitId);
        commitIdMap.put(fileName, commitIds);
      }
    }

    return commitIdMap;
  }

  /**
   * build a mapping of each file name to the summed churn of its rows where the given field is not empty.
   * 
   * @param field header of the column that must be filled in
   * @return the churn per file
   */
  public Map<String, Double> buildChurnMap(String field) {
    Map<String, Double> measureMap = new HashMap<>();

    String fileName = null;
    for (String[] cost : changeCostList) {

      String key = cost[headerIndexMap.get(field)];

      fileName = getNonEmptyOrDefault(cost[headerIndexMap.get("FileName")], fileName);

      if (Objects.nonNull(key) && !key.isEmpty()) {
        double sum = measureMap.getOrDefault(fileName, 0.0);
        double churn = Double.parseDouble(cost[headerIndexMap.get("Churn")]);

        measureMap.put(fileName, sum + churn);
      }

    }

    return measureMap;
  }

  /**
   * process the count measure of the files in the matrix.
   * 
   * @param config receives the total number of distinct commits
   * @param listTypes receives the measure name
   * @param builder receives the measure header
   * @param measureMaps receives the count per file
   * @param measureSetMaps receives the commit set per file
   * @param matrix the files to keep
   * @param listType the measure type
   * @param commitMap commit set per file
   * @param countMap count per file
   */
  public void processChangeCount(TObjectDoubleMap<String> config, List<String> listTypes, StringBuilder builder,
      Map<String, Map<String, Double>> measureMaps, Map<String, Map<String, Set<String>>> measureSetMaps,
      DependencyMatrix<String> matrix, ListType listType, Map<String, Set<String>> commitMap, Map<String, Double> countMap) {
    String name = listType.toString();
    listTypes.add(name);
    builder.append(listType.getHeader());

    Map<String, Double> measureMap = filter(countMap, matrix.getVariables());
    measureMaps.put(name, measureMap);

    Map<String, Set<String>> measureCommitMap = filterSet(commitMap, matrix.getVariables());
    measureSetMaps.put(name, measureCommitMap);

    config.put(name, computeTotalMeasureCommit(measureCommitMap));
  }

  public Map<String, Double> getChangeChurnMap() {
    return changeChurnMap;
  }

  public Map<String, Double> getTargetChurnMap() {
    return targetChurnMap;
  }

  public Map<String, Double> getChangeCommitMap() {
    return changeCommitMap;
  }

  public Map<String, Double> getTargetCommitMap() {
    return targetCommitMap;
  }

  public Map<String, Set<String>> getChangeCommitSetMap() {
    return changeCommitSetMap;
  }

  public Map<String, Set<String>> getTargetCommitSetMap() {
    return targetCommitSetMap;
  }

  public Map<String, Double> getTargetIssueMap() {
    return targetIssueMap;
  }

  public Map<String, Set<String>> getTargetIssueSetMap() {
    return targetIssueSetMap;
  }

  public Set<String> getChangeFileSet() {
    return changeCommitMap.keySet();
  }

  /**
   * @param seeds a list of the seed files
   * @return the commit set of each seed file that has changes
   */
  public Map<String, Set<String>> filterChangeCommitSetMap(List<String> seeds) {
    Map<String, Set<String>> map = new HashMap<>();
    for (String fileName : seeds) {
      if (changeCommitSetMap.containsKey(fileName)) {
        map.put(fileName, changeCommitSetMap.get(fileName));
      }
    }
    return map;
  }

  /**
   * @param nonseeds a list of the non-seed files
   * @return for each commit, the non-seed files it changed
   */
  public Map<String, Set<String>> filterChangeCommitFileSetMap(List<String> nonseeds) {
    Map<String, Set<String>> map = new HashMap<>();
    for (String fileName : nonseeds) {
      if (changeCommitSetMap.containsKey(fileName)) {
        for (String commit : changeCommitSetMap.get(fileName)) {
          Set<String> set = map.getOrDefault(commit, new HashSet<>());
          set.add(fileName);
          map.put(commit, set);
        }
      }
    }
    return map;
  }

  public Map<String, ModifiedFile> getChangeModifiedFileMap(DependencyMatrix<String> matrix) {
    Map<String, ModifiedFile> hash = new HashMap<>();
    String filename = null;
    for (String[] row : changeCostList) {
      filename = getNonEmptyOrDefault(row[headerIndexMap.get("FileName")], filename);
      if (matrix.getVariables().indexOf(filename) > -1) {
        ModifiedFile file = hash.getOrDefault(filename, new ModifiedFile(filename));
        file.addChurn(Integer.valueOf(row[headerIndexMap.get("Churn")]));
        file.addKey(row[headerIndexMap.get("CommitId")]);
        file.addRevision(row[headerIndexMap.get("CommitId")]);
        hash.put(filename, file);
      }
    }
    return hash;
  }

  public Map<String, ModifiedFile> getIssueModifiedFileMap(DependencyMatrix<String> matrix) {
    Map<String, ModifiedFile> hash = new HashMap<>();
    String fileName = null;
    for (String[] row : changeCostList) {
      fileName = getNonEmptyOrDefault(row[headerIndexMap.get("FileName")], fileName);
      String key = row[headerIndexMap.get("IssueId")];
      if (matrix.getVariables().indexOf(fileName) > -1 && Objects.nonNull(key) && !key.isEmpty()) {
        ModifiedFile file = hash.getOrDefault(fileName, new ModifiedFile(fileName));
        file.addChurn(Integer.valueOf(row[headerIndexMap.get("Churn")]));
        file.addKey(key);
        file.addRevision(row[headerIndexMap.get("CommitId")]);
        hash.put(fileName, file);
      }
    }
    return hash;
  }

}
