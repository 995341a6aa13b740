/*
 * Checks RootCoverService.findRoot on small maps of spaces keyed by leading file, each space a
 * DependencyMatrix built from names only. Each chosen root is compared by leading file, size,
 * share of its files that are targets, share of targets it covers, and the running total.
 */
package com.zalritro.dv8.archroot.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalritro.dv8.archroot.model.RootIndexElement;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The greedy root cover: the space holding most of the remaining targets first, until the covered
 * share reaches the percentage or no space covers a target; spaces over 200 files never count.
 */
class RootCoverServiceTest {
  final RootCoverService service = new RootCoverService();

  static DependencyMatrix<String> space(String... vars) {
    return SimpleDependencyMatrixBuilder.<String>create(vars.length).addAllVariables(List.of(vars)).build();
  }

  /** Targets a..e (and the extra ones); spaces {a,b,c,x}, {d,e,y} and {a}. */
  List<RootIndexElement> cover(double percentage, String... extraTargets) {
    Set<String> targets = new HashSet<>(Set.of("a", "b", "c", "d", "e"));
    targets.addAll(List.of(extraTargets));
    // The space under x holds only a, which a's own space covers first, so it never adds a target
    // and never appears in a result.
    Map<String, DependencyMatrix<String>> spaces = new HashMap<>(Map.of("a", space("a", "b", "c", "x"),
        "d", space("d", "e", "y"), "x", space("a")));
    return service.findRoot(targets, spaces, percentage);
  }

  static List<String> summary(List<RootIndexElement> roots) {
    return roots.stream().map(r -> r.getLeadingFile() + " " + r.getSize() + " " + r.getPercentageInTargetSpace()
        + " " + r.getTargetSpaceCoverage() + " " + r.getAccumCoverUpTo()).collect(Collectors.toList());
  }

  @Test
  void stopsOnceTheCoveredShareReachesThePercentage() {
    // At 0.6 the first pick already reaches the share: a has 3 of its 4 files as targets (0.75)
    // and covers 3 of 5 targets (0.6); at 1.0 d follows with 2 of 3 (0.667) and 2 of 5 (0.4),
    // ending at 1.0.
    assertEquals(List.of("a 4 0.75 0.6 0.6"), summary(cover(0.6)));
    assertEquals(List.of("a 4 0.75 0.6 0.6", "d 3 0.6666666666666666 0.4 1.0"), summary(cover(1.0)));
  }

  @Test
  void stopsWhenNoSpaceCoversTheTargetsLeft() {
    List<RootIndexElement> roots = cover(1.0, "z");
    assertEquals(List.of("a", "d"), roots.stream().map(RootIndexElement::getLeadingFile).collect(Collectors.toList()));
    // With z there are six targets: a and d cover 3 and 2, and the total stops at 5/6 since no
    // space holds z.
    assertEquals(5 / 6.0, roots.get(1).getAccumCoverUpTo(), 1e-9);
  }

  @Test
  void skipsSpacesOfMoreThan200Files() {
    // 201 names make a space one file over the limit, so only f1 counts: 1 file, all target (1.0),
    // covering 1 of 2 targets (0.5).
    String[] big = IntStream.range(0, 201).mapToObj(i -> "f" + i).toArray(String[]::new);
    Map<String, DependencyMatrix<String>> spaces = new HashMap<>(Map.of("f0", space(big), "f1", space("f1")));
    List<RootIndexElement> roots = service.findRoot(new HashSet<>(Set.of("f0", "f1")), spaces, 1.0);
    assertEquals(List.of("f1 1 1.0 0.5 0.5"), summary(roots));
  }
}
