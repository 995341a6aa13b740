package com.zalritro.dv8.console.debtexport.roi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalritro.dv8.console.debtexport.DsmFiles;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Normalization: a file's share is divided by the number of spaces holding it, and a change key
 * shared by n files gives each of them 1/n, so the normalized values add up to the project's.
 */
class RoiDebtSpaceCalculatorServiceTest {
  static final String A = "a", B = "b", C = "c";

  @Test
  void sharesFilesAndKeysAmongTheSpaces(@TempDir Path dir) throws Exception {
    DsmFiles.matrix(dir.resolve("x/s1.dv8-dsm"), new String[] {A, B, C});
    DsmFiles.matrix(dir.resolve("y/s2.dv8-dsm"), new String[] {A, B});
    DsmFiles.matrix(dir.resolve("s3.dv8-dsm"), new String[] {A});
    RoiDebtSpaceCalculatorService service = new RoiDebtSpaceCalculatorService();
    service.setMatrixFileService(new SimpleDependencyMatrixFileService());

    List<RoiDebtSpace> spaces = service.process(dir,
        Map.of("CF", Map.of(A, 1.0, B, 2.0, C, 1.0), "CC", Map.of(A, 6.0, B, 4.0)),
        Map.of("CF", Map.of(A, Set.of("k1"), B, Set.of("k1", "k2"), C, Set.of("k1"))), "dsm", null);
    Map<String, RoiDebtSpace> byName = spaces.stream().collect(Collectors.toMap(RoiDebtSpace::getName, s -> s));

    // a is in 3 spaces, b in 2, c in 1; k1 is carried by 3 files, k2 by 1
    RoiDebtSpace s1 = byName.get("s1");
    assertArrayEquals(new double[] {3, 11 / 6.0, 2, 10 / 9.0, 10, 4}, new double[] {s1.RoiSpaceSize,
        s1.normSize, s1.currentChanges, s1.normChanges, s1.totLocChanged, s1.normLocChanged}, 1e-9);
    assertEquals(-1.0, s1.currentDefects);
    assertEquals(3.0, spaces.stream().mapToDouble(s -> s.normSize).sum(), 1e-9);
    assertEquals(2.0, spaces.stream().mapToDouble(s -> s.normChanges).sum(), 1e-9);
    assertEquals(10.0, spaces.stream().mapToDouble(s -> s.normLocChanged).sum(), 1e-9);
    assertEquals("s3,1.0,0.3333333333333333,1.0,0.1111111111111111,6.0,2.0", byName.get("s3").toString());
  }
}
