/*
 * Checks ChangeCostParser on one CSV whose columns come in another order. The CSV is loaded before
 * each test together with a three-file matrix read through SimpleDependencyMatrixFileService. The
 * tests cover the per-file commit, churn and target maps, the totals it adds into collections
 * owned by the caller, and the ModifiedFile views limited to the matrix. They also cover a file
 * with no issue ids and a missing file.
 */
package com.zalritro.dv8.console.debtexport.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.debtexport.DsmFiles;
import com.zalritro.dv8.console.debtexport.ErrorCodeRegistry;
import com.zalritro.dv8.console.debtexport.roi.RoiListType;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;
import com.zalritro.dv8.scm.model.ModifiedFile;

import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The change-cost rows (columns in another order): an empty FileName continues the previous file;
 * rows with an IssueId are target changes. X is not in the matrix {A, B, C}.
 */
class ChangeCostParserTest {
  static final String A = "src/A.java", B = "src/B.java", X = "src/X.java";

  @TempDir
  Path dir;
  ChangeCostParser parser;
  DependencyMatrix<String> matrix;

  @BeforeEach
  void parse() throws Exception {
    // Traced: c2,,BUG-1,5 adds to A and c3,,BUG-2,4 adds to B, the file named on the row before.
    // B's c2 and X's c3 carry no issue.
    Path csv = Files.writeString(dir.resolve("cost.csv"), "CommitId,FileName,IssueId,Churn\n"
        + "c1,src/A.java,BUG-1,10\nc2,,BUG-1,5\nc2,src/B.java,,3\nc3,,BUG-2,4\nc3,src/X.java,,8\n");
    parser = new ChangeCostParser(csv);
    matrix = new SimpleDependencyMatrixFileService().load(
        DsmFiles.matrix(dir.resolve("m.dv8-dsm"), new String[] {A, B, "src/C.java"}));
  }

  @Test
  void readsPerFileCommitsChurnAndIssues() {
    assertEquals(Map.of(A, Set.of("c1", "c2"), B, Set.of("c2", "c3"), X, Set.of("c3")),
        parser.getChangeCommitSetMap());
    // A gets 10 + 5 = 15 and B gets 3 + 4 = 7. X keeps its 8 here although it is outside the
    // matrix.
    assertEquals(Map.of(A, 15.0, B, 7.0, X, 8.0), parser.getChangeChurnMap());
    assertEquals(Map.of(A, Set.of("c1", "c2"), B, Set.of("c3")), parser.getTargetCommitSetMap());
    assertEquals(Map.of(A, 2.0, B, 1.0), parser.getTargetCommitMap());
    // Only rows with an IssueId count: A has 10 + 5, and B only the 4 of BUG-2.
    assertEquals(Map.of(A, 15.0, B, 4.0), parser.getTargetChurnMap());
    // the same issue on two rows of a file counts once
    assertEquals(Map.of(A, 1.0, B, 1.0), parser.getTargetIssueMap());
    assertTrue(parser.isIncludeTargetIssue());
    // Inverts commits to files, limited to the listed files. c2 maps to A alone because B is not
    // listed, and X is kept although it is outside the matrix.
    assertEquals(Map.of("c1", Set.of(A), "c2", Set.of(A), "c3", Set.of(X)),
        parser.filterChangeCommitFileSetMap(List.of(A, X)));
  }

  @Test
  void sumsOnlyTheMatrixFilesIntoTheTotals() {
    TObjectDoubleMap<String> config = new TObjectDoubleHashMap<>();
    List<String> types = new ArrayList<>();
    StringBuilder header = new StringBuilder("Id");
    Map<String, Map<String, Double>> measures = new HashMap<>();
    Map<String, Map<String, Set<String>>> sets = new HashMap<>();

    // Each call appends its type to types and its header to header in call order, and stores its
    // total in config under the type name.
    parser.processBugFreq(config, types, header, measures, sets, matrix, RoiListType.BF);
    parser.processBugChurn(config, types, header, measures, matrix, RoiListType.BC);
    parser.processChangeFreq(config, types, header, measures, sets, matrix, RoiListType.CF);
    parser.processChangeChurn(config, types, header, measures, matrix, RoiListType.CC);

    assertEquals(List.of("BF", "BC", "CF", "CC"), types);
    assertEquals("Id" + RoiListType.BF.getHeader() + RoiListType.BC.getHeader() + RoiListType.CF.getHeader()
        + RoiListType.CC.getHeader(), header.toString());
    // distinct commits over the files, not the sum of the per-file counts
    assertEquals(3.0, config.get("BF"));
    // Only matrix files are summed: bug churn is 15 + 4 = 19 and change churn 15 + 7 = 22, without
    // X's 8.
    assertEquals(19.0, config.get("BC"));
    assertEquals(3.0, config.get("CF"));
    assertEquals(22.0, config.get("CC"));
    assertEquals(Map.of(A, 2.0, B, 2.0), measures.get("CF"));
    assertEquals(Map.of(A, Set.of("c1", "c2"), B, Set.of("c3")), sets.get("BF"));
  }

  @Test
  void collectsModifiedFilesOfTheMatrix() {
    Map<String, ModifiedFile> changes = parser.getChangeModifiedFileMap(matrix);
    // X is dropped because it is not a matrix variable.
    assertEquals(Set.of(A, B), changes.keySet());
    assertEquals(15, changes.get(A).getChurn());
    assertEquals(Set.of("c2", "c3"), changes.get(B).getRevisions());

    Map<String, ModifiedFile> issues = parser.getIssueModifiedFileMap(matrix);
    // B's issue churn is only the 4 of its BUG-2 row; its change without an issue is left out.
    assertEquals(4, issues.get(B).getChurn());
    // BUG-1 appears on two of A's rows but is kept once.
    assertEquals(Set.of("BUG-1"), issues.get(A).getKeys());
    assertEquals(Set.of("c1", "c2"), issues.get(A).getRevisions());
  }

  @Test
  void aFileWithoutIssueIdsHasNoTargetChanges() throws Exception {
    ChangeCostParser changesOnly = new ChangeCostParser(Files.writeString(dir.resolve("c.csv"),
        "FileName,Churn,IssueId,CommitId\nsrc/A.java,2,,c1\n"));
    // No row has an IssueId, so there is nothing to target.
    assertFalse(changesOnly.isIncludeTargetIssue());
    assertTrue(changesOnly.getTargetCommitSetMap().isEmpty());

    DeviateException missing = assertThrows(DeviateException.class,
        () -> new ChangeCostParser(dir.resolve("none.csv")));
    assertEquals(ErrorCodeRegistry.FILE_READ_ERROR, missing.getErrorCode());
  }
}
