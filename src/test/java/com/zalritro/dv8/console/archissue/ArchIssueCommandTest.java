/*
 * Runs arch-issue:arch-issue through the shell of ConsoleTestSupport on small JSON matrices,
 * converted to .dv8-dsm, each built so one issue type appears. Results are read back as summary
 * and index CSVs, instance folders, issue metadata and, with json output, the clustering groups of
 * instance 1 as sets of names. Every run writes to tmp/out, so two runs in one test share that
 * folder.
 */
package com.zalritro.dv8.console.archissue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalritro.dv8.console.ConsoleTestSupport;
import com.zalritro.dv8.project.metadata.MetadataFileService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchIssueCommandTest extends ConsoleTestSupport {
    private static final String CMD = "arch-issue:arch-issue";

    /**
     * An instance field, so each test gets a fresh folder, unlike the static dir shared by the
     * whole class.
     */
    @TempDir Path tmp;

    /** Writes a JSON matrix (cells "src dest Type=weight ...") and converts it to a .dv8-dsm. */
    private Path matrix(List<String> variables, String... cells) throws Exception {
        // The base tmp/in becomes tmp/in.json and tmp/in.dv8-dsm; a second call in the same test
        // would replace both.
        return dsm(tmp.resolve("in"), variables, cells);
    }

    private Path run(Path dsm, String... options) {
        // Output folder first, the test's options next and the matrix path last.
        List<String> args = new ArrayList<>(Arrays.asList("-outputFolder", tmp.resolve("out").toString()));
        args.addAll(Arrays.asList(options));
        args.add(dsm.toString());
        shell.execute(CMD, args.toArray(new String[0]));
        return tmp.resolve("out");
    }

    private static List<String> lines(Path file) throws Exception {
        return Files.readAllLines(file);
    }

    /** Roles of a json-format instance: one sorted set of names per clustering group L1, L2, ... */
    private static List<Set<String>> roles(Path out, String type) throws Exception {
        // Only instance 1 is read, so tests that find several instances check just that one.
        JsonNode root = new ObjectMapper().readTree(out.resolve(type + "/1/1-clsx.json").toFile());
        List<Set<String>> roles = new ArrayList<>();
        for (JsonNode group : root.get("structure")) {
            Set<String> names = new TreeSet<>();
            group.get("nested").forEach(item -> names.add(item.get("name").asText()));
            roles.add(names);
        }
        return roles;
    }

    private static Set<String> set(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    // a/A a/B b/C b/D c/E c/F d/G d/H: A<->C clique and (with B<->D) the a/b package cycle; D extends B
    // which calls D; E,F co-change without structure; G is the crossing centre (E,F -> G -> H,A, all
    // structural and co-changing) and, with E and F, the unstable interface.
    @Test
    void jobFindsEveryIssueType() throws Exception {
        Path dsm = matrix(List.of("src/a/A.java", "src/a/B.java", "src/b/C.java", "src/b/D.java",
                "src/c/E.java", "src/c/F.java", "src/d/G.java", "src/d/H.java"),
                "0 2 Call", "2 0 Use", "3 1 Extend", "1 3 Call", "4 5 Cochange=2", "5 4 Cochange=2",
                "4 6 Call Cochange=2", "5 6 Call Cochange=2", "6 4 Cochange=2", "6 5 Cochange=2",
                "6 7 Call Cochange=2", "7 6 Cochange=2", "6 0 Use Cochange=3", "0 6 Cochange=3");
        // Fan-in and fan-out of 2 let G qualify with E and F depending on it and H and A depended
        // on; -uiHistoryImpact 2 is the lowered bar for the unstable interface at G; -fileStat
        // adds file-measure-report.csv.
        Path out = run(dsm, "-crossingFanIn", "2", "-crossingFanOut", "2", "-uiHistoryImpact", "2", "-fileStat");

        // Distinct files per row: A and C; G with E, F, H and A; E and F; the four a and b files;
        // B and D; five for the interface. Total counts 6 instances and 8 distinct files, not the
        // row sum.
        assertEquals(List.of("Type,InstanceCount,DistinctFileCount", "Clique,1,2", "Crossing,1,5",
                "ModularityViolation,1,2", "PackageCycle,1,4", "UnhealthyInheritance,1,2", "UnstableInterface,1,5",
                "Total,6,8"), lines(out.resolve("anti-pattern-summary.csv")));
        // The trailing empty string means each index file ends with a blank line, which the
        // summary CSV does not.
        assertEquals(List.of("Id,FileCount", "1,2", ""), lines(out.resolve("clique/clique-index.csv")));
        assertEquals(List.of("Id,FileCount,Fan-in,Fan-out,CrossingCenter", "1,5,2,2,src/d/G.java", ""),
                lines(out.resolve("crossing/crossing-index.csv")));
        assertEquals(List.of("Id,FileCount,UnstableInterface", "1,5,src/d/G.java", ""),
                lines(out.resolve("unstable-interface/unstable-interface-index.csv")));
        for (String type : List.of("clique", "crossing", "modularity-violation", "package-cycle",
                "unhealthy-inheritance", "unstable-interface")) {
            assertTrue(lines(out.resolve(type + "/refactor-" + type + ".html")).size() > 0, type);
            // Every type's first instance folder holds the same five files: the structure, history
            // and merged matrices, the clustering and the issue metadata.
            for (String file : List.of("1-sdsm.dv8-dsm", "1-hdsm.dv8-dsm", "1-merge.dv8-dsm", "1-clsx.dv8-clsx", "1.dv8-issue")) {
                assertTrue(Files.isRegularFile(out.resolve(type + "/1/" + file)), type + "/1/" + file);
            }
        }
        // The metadata names the instance's other files without extensions and is read back
        // through the context's metadataFileService bean.
        assertEquals(Map.of("type", "archIssue", "issueType", "Crossing", "structureMatrixName", "1-sdsm",
                "historyMatrixName", "1-hdsm", "mergedMatrixName", "1-merge", "clusteringName", "1-clsx"),
                context.getBean("metadataFileService", MetadataFileService.class).load(out.resolve("crossing/1/1.dv8-issue")));

        List<String> stat = lines(out.resolve("file-measure-report.csv"));
        assertEquals("\"FileName\",\"Clique\",\"Crossing\",\"ModularityViolation\",\"PackageCycle\","
                + "\"UnhealthyInheritance\",\"UnstableInterface\"", stat.get(0));
        // Header plus one row for each of the eight files.
        assertEquals(9, stat.size());
        // G counts once as a crossing and once as an unstable interface, zero for the rest.
        assertTrue(stat.contains("\"src/d/G.java\",\"0\",\"1\",\"0\",\"0\",\"0\",\"1\""), stat.toString());
    }

    @Test
    void cliqueIsACycleOfTheSelectedTypes() throws Exception {
        // A and B call and use each other, while B and C are tied by Call and Extend; with the
        // default types the B-C cycle is left out, so Extend is not among them.
        Path dsm = matrix(List.of("A.java", "B.java", "C.java"), "0 1 Call", "1 0 Use", "1 2 Call", "2 1 Extend");
        Path out = run(dsm, "-outputFormat", "json");
        assertEquals(List.of(set("A.java", "B.java")), roles(out, "clique"));

        // With * every type counts and all three files fall in one clique.
        out = run(dsm, "-outputFormat", "json", "-cliqueDepends", "*");
        assertEquals(List.of(set("A.java", "B.java", "C.java")), roles(out, "clique"));
    }

    @Test
    void crossingIsACentreWithCochangingDependentsAndDependees() throws Exception {
        // C is depended on by X and Y and depends on P and Q, each pair co-changing twice.
        Path dsm = matrix(List.of("X.java", "Y.java", "C.java", "P.java", "Q.java"),
                "0 2 Call Cochange=2", "1 2 Use Cochange=2", "2 3 Call Cochange=2", "2 4 Call Cochange=2");
        Path out = run(dsm, "-outputFormat", "json", "-crossingFanIn", "2", "-crossingFanOut", "2");
        // Groups run from the files C depends on, to C, to the files depending on it.
        assertEquals(List.of(set("P.java", "Q.java"), set("C.java"), set("X.java", "Y.java")), roles(out, "crossing"));

        // A threshold of 3 puts every pair, co-changing only twice, below it, so no crossing
        // folder is made.
        out = run(dsm, "-outputFormat", "json", "-crossingFanIn", "2", "-crossingFanOut", "2", "-crossingCochange", "3");
        assertFalse(Files.exists(out.resolve("crossing")));
    }

    @Test
    void modularityViolationIsCochangeWithoutStructure() throws Exception {
        // A and B co-change twice with no structure; A and C co-change more but A calls C; B and D
        // co-change once in one direction only.
        Path dsm = matrix(List.of("A.java", "B.java", "C.java", "D.java"),
                "0 1 Cochange=2", "1 0 Cochange=2", "0 2 Call", "2 0 Cochange=5", "1 3 Cochange=1");
        Path out = run(dsm, "-outputFormat", "json");
        List<Set<String>> roles = roles(out, "modularity-violation");
        // The groups are flattened since which group holds which file is not checked; C and D
        // never appear.
        assertEquals(set("A.java", "B.java"), set(roles.stream().flatMap(Set::stream).toArray(String[]::new)));
        assertEquals(List.of("Id,FileCount", "1,2", ""), lines(out.resolve("modularity-violation/modularity-violation-index.csv")));
    }

    @Test
    void packageCycleIsStructureBothWaysBetweenPackages() throws Exception {
        // A imports C and C creates B, so packages a and b depend on each other through structure
        // alone.
        Path dsm = matrix(List.of("a/A.java", "a/B.java", "b/C.java"), "0 2 Import", "2 1 Create");
        Path out = run(dsm, "-outputFormat", "json");
        // Compared as a set, so only the grouping by package is checked, not its order.
        assertEquals(Set.of(set("a/A.java", "a/B.java"), set("b/C.java")), Set.copyOf(roles(out, "package-cycle")));
    }

    @Test
    void unhealthyInheritanceIsAParentUsingItsChildOrAClientUsingBoth() throws Exception {
        // C extends P and P calls C; K calls P and uses C. Groups come as parent, child, client.
        Path dsm = matrix(List.of("P.java", "C.java", "K.java"), "1 0 Extend", "0 1 Call", "2 0 Call", "2 1 Use");
        Path out = run(dsm, "-outputFormat", "json");
        assertEquals(List.of(set("P.java"), set("C.java"), set("K.java")), roles(out, "unhealthy-inheritance"));
    }

    @Test
    void unstableInterfaceHasEnoughStructuralCochangingDependents() throws Exception {
        Path dsm = matrix(List.of("I.java", "X.java", "Z.java"), "1 0 Call Cochange=2", "2 0 Cochange=2");
        Path out = run(dsm, "-outputFormat", "json", "-uiHistoryImpact", "1", "-uiStructImpact", "1");
        assertEquals(List.of(set("I.java"), set("X.java", "Z.java")), roles(out, "unstable-interface"));
        assertEquals(List.of("Id,FileCount,UnstableInterface", "1,3,I.java", ""),
                lines(out.resolve("unstable-interface/unstable-interface-index.csv")));
    }

    @Test
    void matrixWithoutIssueWritesOnlyTheTotal() throws Exception {
        // A and B sit in different packages with a one-way Call, so there is no cycle, and their
        // co-change has structure behind it.
        Path dsm = matrix(List.of("a/A.java", "b/B.java"), "0 1 Call Cochange=9");
        Path out = run(dsm);
        assertEquals(List.of("Type,InstanceCount,DistinctFileCount", "Total,0,0"), lines(out.resolve("anti-pattern-summary.csv")));
        // The summary CSV is the only entry in the output folder.
        try (var files = Files.list(out)) {
            assertEquals(1, files.count());
        }
    }

    @Test
    void unknownOutputFormatWarnsAndWritesNothing() throws Exception {
        Path dsm = matrix(List.of("A.java", "B.java"), "0 1 Call", "1 0 Call");
        // Drops output left by earlier tests so printed holds only this run's warning.
        output();
        run(dsm, "-outputFormat", "xml");
        String printed = output();
        assertTrue(printed.contains("dsm or json"), printed);
        // Not even the output folder is created.
        assertFalse(Files.exists(tmp.resolve("out")));
    }
}
