/*
 * Runs arch-root:arch-root through the console shell on a merged Call and Cochange matrix and a
 * hand-built change-cost CSV. It then checks the rows of root-index.csv, the per-root folders of
 * merged, structure and history matrices, and that debt:arch-root-debt reads them back. inputs()
 * rebuilds the matrix before every test, changes() fills the CSV through cost() with the commit
 * counts of the class comment, and run() passes both to the command with any options placed before
 * the matrix path.
 */
package com.zalritro.dv8.console.archroot;

import static com.zalritro.dv8.console.debtexport.DsmFiles.CALL;
import static com.zalritro.dv8.console.debtexport.DsmFiles.COCHANGE;
import static com.zalritro.dv8.console.debtexport.DsmFiles.matrix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.opencsv.CSVReader;
import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.ConsoleTestSupport;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * arch-root:arch-root through console:shell on a merged matrix (Call and Cochange) of six files:
 * UseA and UseB call Base and change together, UseUtil calls Util, Lone stands alone. Base, UseA
 * and UseB changed in three commits, Util and UseUtil in two, Lone in one; X is no matrix file.
 */
class RootCoverCommandTest extends ConsoleTestSupport {
  static final String[] FILES = {"src/Base.java", "src/UseA.java", "src/UseB.java", "src/Util.java",
      "src/UseUtil.java", "src/Lone.java"};
  static final String HEADER = "\"FileName\",\"Churn\",\"IssueId\",\"CommitId\"\n";

  @TempDir
  Path tmp;
  Path merged;
  Path out;

  @BeforeEach
  void inputs() throws Exception {
    // Each array gives a source and destination index into FILES, a type and a number, so {1, 0,
    // CALL, 1} is UseA calling Base; the Cochange cells carry 2, the count of commits (c2 and c3)
    // that UseA and UseB share in changes().
    merged = matrix(tmp.resolve("merged-dsm.dv8-dsm"), FILES, new int[] {1, 0, CALL, 1},
        new int[] {1, 2, COCHANGE, 2}, new int[] {2, 0, CALL, 1}, new int[] {2, 1, COCHANGE, 2},
        new int[] {4, 3, CALL, 1});
    out = tmp.resolve("arch-root");
    // Reading output() here leaves the later output() checks with only what the test itself
    // prints.
    output();
  }

  /** A change-cost CSV as the change-cost commands write it: {file, issue, commits...} per file. */
  Path cost(String[]... files) throws Exception {
    StringBuilder csv = new StringBuilder(HEADER);
    for (String[] file : files) {
      // Entries from index 2 on are commits, one row each, and only the first row names the file;
      // Churn gets the index itself, so {Base, "", c1, c2, c3} yields churn 2, 3 and 4. Every call
      // overwrites the same CSV file.
      for (int i = 2; i < file.length; i++) {
        csv.append(String.format("\"%s\",\"%d\",\"%s\",\"%s\"%n", i == 2 ? file[0] : "", i, file[1], file[i]));
      }
    }
    return Files.writeString(tmp.resolve("all-file-change-cost.csv"), csv);
  }

  Path changes() throws Exception {
    // src/X.java has commits but is no matrix file, and no root lists it.
    return cost(new String[] {FILES[0], "", "c1", "c2", "c3"}, new String[] {FILES[1], "", "c1", "c2", "c3"},
        new String[] {FILES[2], "", "c2", "c3", "c4"}, new String[] {FILES[3], "", "c4", "c5"},
        new String[] {FILES[4], "", "c5", "c6"}, new String[] {FILES[5], "", "c7"},
        new String[] {"src/X.java", "", "c1", "c2", "c3"});
  }

  /** Runs the command into out and returns the index lines after the header. */
  List<String> run(Path cost, String... options) throws Exception {
    List<String> args = new ArrayList<>(List.of("-changeCost", cost.toString(), "-outputFolder", out.toString()));
    args.addAll(List.of(options));
    args.add(merged.toString());
    shell.execute("arch-root:arch-root", args.toArray(String[]::new));
    List<String> lines = Files.readAllLines(out.resolve("root-index.csv"));
    assertEquals("Id,LeadingFile,Size,Coverage,CoverUpto", lines.get(0));
    return lines.subList(1, lines.size());
  }

  static List<String> types(DependencyMatrix<String> matrix) {
    return matrix.getDependencyTypes().stream().map(DependencyType::getName).sorted().collect(Collectors.toList());
  }

  @Test
  void archRootWritesTheIndexAndRootFoldersThatArchRootDebtReads() throws Exception {
    Path cost = changes();
    // CoverUpto accumulates over roots: five files are targets, since Lone, changed once, is not
    // one and X is outside the matrix. Root 1 covers Base, UseA and UseB for 3/5 = 0.6, and root 2
    // adds Util and UseUtil for 5/5 = 1.0. Each row ends in a space.
    assertEquals(List.of("1, src/Base.java, 3, 1.0000, 0.6000 ", "2, src/Util.java, 2, 1.0000, 1.0000 "), run(cost));

    // Each root gets a folder named by its Id, holding merge, sdsm and hdsm matrices prefixed with
    // that Id.
    try (Stream<Path> files = Files.list(out.resolve("2"))) {
      assertEquals(List.of("2-hdsm.dv8-dsm", "2-merge.dv8-dsm", "2-sdsm.dv8-dsm"),
          files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList()));
    }
    assertFalse(Files.exists(out.resolve("3")));
    DependencyMatrix<String> root = load(out.resolve("1/1-merge.dv8-dsm"));
    assertEquals(List.of(FILES[0], FILES[1], FILES[2]), root.getVariables());
    assertEquals(List.of("Call", "Cochange"), types(root));
    // The split is by type: the structure matrix keeps only Call and the history matrix only
    // Cochange.
    assertEquals(List.of("Call"), types(load(out.resolve("1/1-sdsm.dv8-dsm"))));
    assertEquals(List.of("Cochange"), types(load(out.resolve("1/1-hdsm.dv8-dsm"))));
    assertEquals(List.of(FILES[3], FILES[4]), load(out.resolve("2/2-sdsm.dv8-dsm")).getVariables());
    assertEquals("", output());

    Path debt = Files.createDirectories(tmp.resolve("debt")).resolve("root-roi.xlsx");
    // With -csv the debt command writes root-debt-roi.csv into the folder of -outputFile rather
    // than under the given file name.
    shell.execute("debt:arch-root-debt", "-changeCost", cost.toString(), "-csv", "-rootDir", out.toString(),
        "-rootIndex", out.resolve("root-index.csv").toString(), "-outputFile", debt.toString(), merged.toString());
    try (CSVReader reader = new CSVReader(Files.newBufferedReader(tmp.resolve("debt/root-debt-roi.csv")))) {
      List<String[]> rows = reader.readAll();
      // The first two data rows repeat the Id, leading file and size of the two index rows.
      assertEquals(List.of("1", FILES[0], "3", "2", FILES[3], "2"), List.of(rows.get(1)[0], rows.get(1)[1],
          rows.get(1)[2], rows.get(2)[0], rows.get(2)[1], rows.get(2)[2]));
    }
  }

  @Test
  void aMatrixWithoutHistoryStillGetsItsStructureMatrix() throws Exception {
    // a type mapping of Call alone gives a matrix without any history type
    dsm(tmp.resolve("calls"), List.of(FILES), "1 0 Call", "2 0 Call", "4 3 Call");
    Path map = Files.writeString(tmp.resolve("map.json"), "{\"Call\": {\"id\": 64, \"name\": \"Call\"}}");
    shell.execute("core:convert-matrix", tmp.resolve("calls.json").toString(), "-dependPath", map.toString(),
        "-outputFile", tmp.resolve("calls").toString());
    // Pointing merged at the converted file makes run() use it instead of the inputs() matrix.
    merged = tmp.resolve("calls.dv8-dsm");
    run(changes());
    assertEquals(List.of(FILES[0], FILES[1], FILES[2]), load(out.resolve("1/1-sdsm.dv8-dsm")).getVariables());
  }

  @Test
  void filesChangedFewerTimesThanTheFrequencyAreNoTargets() throws Exception {
    // With -frequency 3 only Base, UseA and UseB, at three commits each, are targets, so the
    // single root reaches 3/3 = 1.0.
    assertEquals(List.of("1, src/Base.java, 3, 1.0000, 1.0000 "), run(changes(), "-frequency", "3"));
  }

  @Test
  void theSearchStopsOnceThePercentageIsCovered() throws Exception {
    // Root 1 alone reaches 0.6, which passes 0.5, so the search ends there.
    assertEquals(List.of("1, src/Base.java, 3, 1.0000, 0.6000 "), run(changes(), "-percentage", "0.5"));
    assertFalse(Files.exists(out.resolve("2")));
  }

  @Test
  void withIssueIdsOnlyTheIssueRowsCount() throws Exception {
    // Base has no issue id, while Util and UseUtil carry BUG-1 and BUG-2. Once issue ids appear,
    // Base's rows stop counting, so the Util root covers both remaining targets.
    Path cost = cost(new String[] {FILES[0], "", "c1", "c2", "c3"}, new String[] {FILES[3], "BUG-1", "c4", "c5"},
        new String[] {FILES[4], "BUG-2", "c5", "c6"});
    assertEquals(List.of("1, src/Util.java, 2, 1.0000, 1.0000 "), run(cost));
  }

  @Test
  void rejectsAMissingChangeCostExtraInputsAndAFileAsOutputFolder() throws Exception {
    DeviateException noCost = assertThrows(DeviateException.class,
        () -> shell.execute("arch-root:arch-root", "-outputFolder", out.toString(), merged.toString()));
    assertEquals(com.zalritro.dv8.console.ErrorCodeRegistry.INVALID_COMMAND_ARGUMENTS, noCost.getErrorCode());

    Path cost = changes();
    // The unprefixed name works too. Two matrix paths print a message instead of throwing, and not
    // even the output folder is created.
    shell.execute("arch-root", "-changeCost", cost.toString(), "-outputFolder", out.toString(), merged.toString(),
        merged.toString());
    assertEquals("Only one input matrix file can be given.", output().trim());
    assertFalse(Files.exists(out));

    // An existing regular file given as -outputFolder throws, and the exception arguments name
    // that path.
    DeviateException notFolder = assertThrows(DeviateException.class, () -> shell.execute("arch-root",
        "-changeCost", cost.toString(), "-outputFolder", cost.toString(), merged.toString()));
    assertEquals(ErrorCodeRegistry.UNABLE_TO_WRITE_OUTPUT, notFolder.getErrorCode());
    assertTrue(notFolder.getArguments().toString().contains(cost.toString()));
  }
}
