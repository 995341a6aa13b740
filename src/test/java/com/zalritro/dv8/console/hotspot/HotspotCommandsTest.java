package com.zalritro.dv8.console.hotspot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.internal.SimpleClusteringFileService;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class HotspotCommandsTest {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static ClassPathXmlApplicationContext context;
    private static Shell shell;
    private static Console console;

    /** A, B, C are seeds (two issues each); D and E changed once; F never changed. */
    private static final String ISSUE_COST = "\"FileName\",\"Churn\",\"IssueId\",\"CommitId\"\n"
            + "\"A\",\"10\",\"p-1\",\"c1\"\n\"\",\"5\",\"p-2\",\"c2\"\n\"\",\"3\",\"\",\"c3\"\n"
            + "\"B\",\"4\",\"p-1\",\"c1\"\n\"\",\"3\",\"p-3\",\"c4\"\n"
            + "\"C\",\"7\",\"p-4\",\"c5\"\n\"\",\"1\",\"p-5\",\"c6\"\n"
            + "\"D\",\"2\",\"\",\"c1\"\n\"E\",\"3\",\"p-4\",\"c5\"\n";

    @TempDir Path dir;

    @BeforeAll
    static void load() {
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(OUT, true));
        try {
            context = new ClassPathXmlApplicationContext("classpath:/META-INF/applicationConsoleContext.xml");
            shell = context.getBean("console:shell", Shell.class);
            console = context.getBean("console:console", Console.class);
        } finally {
            System.setOut(stdout);
        }
    }

    @AfterAll
    static void close() {
        context.close();
    }

    private Path write(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** JSON matrix with one dependency of the given type per "src>dest" pair. */
    private static String json(List<String> names, String type, String... pairs) {
        String cells = Arrays.stream(pairs).map(p -> p.split(">"))
                .map(p -> "{\"src\":" + names.indexOf(p[0]) + ",\"dest\":" + names.indexOf(p[1])
                        + ",\"values\":{\"" + type + "\":1}}")
                .collect(Collectors.joining(","));
        return "{\"variables\":[" + names.stream().map(n -> "\"" + n + "\"").collect(Collectors.joining(","))
                + "],\"cells\":[" + cells + "]}";
    }

    /** Structure and Cochange history matrices, converted and merged as the program does. */
    private Path merged(List<String> names, String[] structure, String[] history) throws Exception {
        shell.execute("core:convert-matrix", write("s.json", json(names, "Call", structure)).toString(),
                "-outputFile", dir.resolve("structure").toString());
        shell.execute("core:convert-matrix", write("h.json", json(names, "Cochange", history)).toString(),
                "-outputFile", dir.resolve("history").toString());
        shell.execute("core:merge-matrix", dir.resolve("structure.dv8-dsm").toString(),
                dir.resolve("history.dv8-dsm").toString(), "-outputFile", dir.resolve("merged").toString());
        return dir.resolve("merged.dv8-dsm");
    }

    private Path mergedAbcdef() throws Exception {
        return merged(Arrays.asList("A", "B", "C", "D", "E", "F"),
                new String[] {"A>B", "A>D", "E>C", "B>F"}, new String[] {"A>B", "B>A", "A>D", "C>E"});
    }

    private static DependencyMatrix<String> matrix(Path file) {
        return new SimpleDependencyMatrixFileService().load(file);
    }

    private static Set<String> vars(Path file) {
        return new HashSet<>(matrix(file).getVariables());
    }

    private static Set<String> types(DependencyMatrix<String> m, String src, String dest) {
        return m.get(m.getVariables().indexOf(src), m.getVariables().indexOf(dest)).stream()
                .map(d -> d.getType().getName()).collect(Collectors.toSet());
    }

    private static List<String> names(Iterable<ClusterComponent> components) {
        List<String> result = new ArrayList<>();
        components.forEach(c -> result.add(c.getName()));
        return result;
    }

    private static Set<Set<String>> seedGroups(Path hs) throws Exception {
        try (Stream<Path> files = Files.list(hs.resolve("seed-group"))) {
            Set<Set<String>> groups = new HashSet<>();
            for (Path csv : files.collect(Collectors.toList())) {
                List<String> lines = Files.readAllLines(csv);
                assertEquals("\"FileName\"", lines.get(0));
                groups.add(lines.stream().skip(1).map(l -> l.replace("\"", "")).collect(Collectors.toSet()));
            }
            return groups;
        }
    }

    @Test
    void hotspot() throws Exception {
        Path input = mergedAbcdef();
        Path hs = dir.resolve("hs");
        shell.execute("hotspot:hotspot", input.toString(), "-changeCost", write("cost.csv", ISSUE_COST).toString(),
                "-outputFolder", hs.toString());

        assertEquals(Set.of("A", "B", "C", "D", "E"), vars(hs.resolve("change-matrix.dv8-dsm")));
        assertEquals(Set.of(Set.of("A", "B"), Set.of("C")), seedGroups(hs));
        for (String kind : new String[] {"seed-hotspot", "active-hotspot"}) {
            for (String suffix : new String[] {"-merge", "-hdsm", "-sdsm"}) {
                assertTrue(Files.exists(hs.resolve(kind + "/0/0" + suffix + ".dv8-dsm")), kind + suffix);
                assertTrue(Files.exists(hs.resolve(kind + "/1/1" + suffix + ".dv8-dsm")), kind + suffix);
            }
        }
        assertEquals(Set.of("A", "B"), vars(hs.resolve("seed-hotspot/0/0-merge.dv8-dsm")));
        assertEquals(Set.of("C"), vars(hs.resolve("seed-hotspot/1/1-merge.dv8-dsm")));
        // active hotspots take in the co-changed non-seeds linked structurally to a seed
        assertEquals(Set.of("A", "B", "D"), vars(hs.resolve("active-hotspot/0/0-merge.dv8-dsm")));
        assertEquals(Set.of("C", "E"), vars(hs.resolve("active-hotspot/1/1-merge.dv8-dsm")));
        Path active = hs.resolve("active-hotspot/0/0-");
        assertEquals(Set.of("Call", "Cochange"), types(matrix(Path.of(active + "merge.dv8-dsm")), "A", "B"));
        assertEquals(Set.of("Call"), types(matrix(Path.of(active + "sdsm.dv8-dsm")), "A", "B"));
        assertEquals(Set.of("Cochange"), types(matrix(Path.of(active + "hdsm.dv8-dsm")), "A", "B"));

        Clustering clustering = new SimpleClusteringFileService().load(Path.of(active + "clsx.dv8-clsx"));
        assertEquals(Arrays.asList("Seeds", "Branches"), names(clustering));
        assertEquals(Set.of("A", "B"), new HashSet<>(names((ClusterGroup) clustering.get(0))));
        assertEquals(Arrays.asList("D"), names((ClusterGroup) clustering.get(1)));
    }

    private List<String> hotspotCost(String format) throws Exception {
        Path input = mergedAbcdef();
        Path cost = write("cost.csv", ISSUE_COST);
        Path hs = dir.resolve(format);
        shell.execute("hotspot:hotspot", input.toString(), "-changeCost", cost.toString(),
                "-outputFolder", hs.toString(), "-outputFormat", format);
        shell.execute("hotspot:hotspot-cost", input.toString(), "-changeCost", cost.toString(),
                "-hotspotFolder", hs.toString(), "-hotspotFormat", format, "-outputFolder", hs.toString());
        List<String> lines = new ArrayList<>(Files.readAllLines(hs.resolve("seed-hotspot-index.csv")));
        lines.addAll(Files.readAllLines(hs.resolve("active-hotspot-index.csv")));
        return lines;
    }

    @Test
    void hotspotCost() throws Exception {
        String header = "\"Id\",\"FileCount\",\"%TargetSubset\",\"%CoverUpto\",\"TargetChangeCount\",\"TargetChurn\","
                + "\"ChangeCount\",\"ChangeChurn\",\"%Files\",\"%TargetChanges\",\"%TargetChurn\",\"%Changes\",\"%ChangeChurn\"";
        // 3 prone files (A, B, C); issue commits c1 c2 c4 c5 c6, issue churn 33; 6 commits, churn 38; 6 files
        assertEquals(Arrays.asList(header,
                "\"0\",\"2\",\"1.0000\",\"0.6667\",\"3\",\"22\",\"4\",\"25\",\"0.3333\",\"0.6000\",\"0.6667\",\"0.6667\",\"0.6579\"",
                "\"1\",\"1\",\"1.0000\",\"1.0000\",\"2\",\"8\",\"2\",\"8\",\"0.1667\",\"0.4000\",\"0.2424\",\"0.3333\",\"0.2105\"",
                header,
                "\"0\",\"3\",\"0.6667\",\"0.6667\",\"3\",\"22\",\"4\",\"27\",\"0.5000\",\"0.6000\",\"0.6667\",\"0.6667\",\"0.7105\"",
                "\"1\",\"2\",\"0.5000\",\"1.0000\",\"2\",\"11\",\"2\",\"11\",\"0.3333\",\"0.4000\",\"0.3333\",\"0.3333\",\"0.2895\""),
                hotspotCost("dsm"));
    }

    @Test
    void jsonHotspotsGiveTheSameIndex() throws Exception {
        List<String> json = hotspotCost("json");
        assertTrue(Files.exists(dir.resolve("json/active-hotspot/0/0-clsx.json")));
        assertEquals(hotspotCost("dsm"), json);
    }

    @Test
    void seedsGroupThroughStructuralLinksOnly() throws Exception {
        // commit counts s0..s4 = 6..2; s0-s1, s3-s1, s2-s3 link structurally, s4 only co-changes with s0
        List<String> names = Arrays.asList("s0", "s1", "s2", "s3", "s4");
        StringBuilder cost = new StringBuilder("FileName,Churn,IssueId,CommitId\n");
        for (int i = 0; i < 5; i++) {
            for (int c = 0; c < 6 - i; c++) {
                cost.append(c == 0 ? names.get(i) : "").append(",1,,c").append(i).append('-').append(c).append('\n');
            }
        }
        Path input = merged(names, new String[] {"s0>s1", "s3>s1", "s2>s3"}, new String[] {"s0>s4", "s4>s0"});
        Path hs = dir.resolve("hs");
        shell.execute("hotspot:hotspot", input.toString(), "-changeCost", write("cost.csv", cost.toString()).toString(),
                "-outputFolder", hs.toString());

        assertEquals(Set.of(Set.of("s0", "s1", "s2", "s3"), Set.of("s4")), seedGroups(hs));
        assertEquals(Set.of("s0", "s1", "s2", "s3"), vars(hs.resolve("seed-hotspot/0/0-merge.dv8-dsm")));
        assertEquals(Set.of("s4"), vars(hs.resolve("seed-hotspot/1/1-hdsm.dv8-dsm")));
        assertFalse(Files.exists(hs.resolve("seed-hotspot/2")));
    }

    @Test
    void invalidFormatsStopBeforeWriting() throws Exception {
        Path hs = dir.resolve("hs");
        OUT.reset();
        shell.execute("hotspot:hotspot", "m.dv8-dsm", "-changeCost", "c.csv", "-outputFolder", hs.toString(),
                "-outputFormat", "xml");
        shell.execute("hotspot:hotspot-cost", "m.dv8-dsm", "-changeCost", "c.csv", "-hotspotFolder", hs.toString(),
                "-hotspotFormat", "xml", "-outputFolder", hs.toString());
        console.flush();
        String printed = OUT.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("Invalid output format: use dsm or json."), printed);
        assertTrue(printed.contains("Invalid hotspot format: use dsm or json."), printed);
        assertFalse(Files.exists(hs));
    }
}
