package com.zalritro.dv8.console.drhier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterUtils;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.internal.SimpleClusteringFileService;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.drhier.service.RecursiveStrictHierarchyService;
import com.zalritro.dv8.drhier.service.RecursiveStrictHierarchyServiceOptions;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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

class DrHierCommandsTest {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static ClassPathXmlApplicationContext context;
    private static Shell shell;
    private static Console console;

    // C is the design rule of A and B; D is used by A alone; F is isolated
    private static final List<String> VARS = List.of("A", "B", "C", "D", "F");
    private static final String[] DEPS = {"A>C", "B>C", "A>D"};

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

    /** A binary matrix made by core:convert-matrix from variables and "X>Y" (X depends on Y) cells. */
    private Path dsm(List<String> vars, String... deps) throws Exception {
        String cells = Stream.of(deps).map(d -> d.split(">"))
            .map(p -> "{\"src\":" + vars.indexOf(p[0]) + ",\"dest\":" + vars.indexOf(p[1]) + ",\"values\":{\"Call\":1}}")
            .collect(Collectors.joining(","));
        String json = "{\"variables\":[" + vars.stream().map(v -> "\"" + v + "\"").collect(Collectors.joining(","))
            + "],\"cells\":[" + cells + "]}";
        Path input = Files.writeString(dir.resolve("m.json"), json);
        shell.execute("core:convert-matrix", "-outputFile", dir.resolve("m").toString(), input.toString());
        return dir.resolve("m.dv8-dsm");
    }

    private Clustering drhier(Path dsm, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of(options));
        args.addAll(List.of("-outputFile", dir.resolve("h").toString(), dsm.toString()));
        shell.execute("dr-hier:dr-hier", args.toArray(new String[0]));
        return new SimpleClusteringFileService().load(dir.resolve("h.dv8-clsx"));
    }

    /** Groups as name[children], items as their names. */
    private static String tree(List<ClusterComponent> children) {
        return children.stream()
            .map(c -> c instanceof ClusterGroup ? c.getName() + "[" + tree((ClusterGroup) c) + "]" : c.getName())
            .collect(Collectors.joining(" "));
    }

    @Test
    void hierarchyJob() throws Exception {
        Clustering cls = drhier(dsm(VARS, DEPS));

        // each layer as its set of modules; the isolated F is a module of the last layer
        List<Set<Set<String>>> layers = cls.stream()
            .map(layer -> ((ClusterGroup) layer).stream()
                .map(m -> (Set<String>) new HashSet<>(ClusterUtils.allItemNames((ClusterGroup) m))).collect(Collectors.toSet()))
            .collect(Collectors.toList());
        assertEquals(List.of(Set.of(Set.of("C")), Set.of(Set.of("A", "D"), Set.of("B"), Set.of("F"))), layers);
        assertEquals(List.of("L0", "L1"), cls.stream().map(ClusterComponent::getName).collect(Collectors.toList()));
    }

    @Test
    void recursiveHierarchyJob() throws Exception {
        Clustering cls = drhier(dsm(VARS, DEPS), "-recursive");

        // the module of A and D is split again: D below A
        assertEquals("L0[L0/M0[C]] L1[L1/M0[L1/M0/L0[L1/M0/L0/M0[D]] L1/M0/L1[L1/M0/L1/M0[A]]] L1/M1[B]] Isolated[F]",
            tree(cls));
    }

    @Test
    void splitJob() throws Exception {
        Path out = dir.resolve("split");
        shell.execute("dr-hier:dr-split", "-rule", "C", "-outputFile", out.toString(), dsm(VARS, DEPS).toString());

        // the rule, its dependents A and B; D stays out as it has a module of its own below A
        DependencyMatrix<String> split = new SimpleDependencyMatrixFileService().load(dir.resolve("split.dv8-dsm"));
        assertEquals(List.of("A", "B", "C"), split.getVariables());
        assertEquals(2, split.getNonEmptyCellCount());
    }

    @Test
    void splitWithoutKnownRuleWritesNothing() throws Exception {
        OUT.reset();
        shell.execute("dr-hier:dr-split", "-rule", "Z", "-outputFile", dir.resolve("split").toString(),
            dsm(VARS, DEPS).toString());
        console.flush();

        assertFalse(Files.exists(dir.resolve("split.dv8-dsm")));
        assertTrue(OUT.toString().contains("nothing was written"));
    }

    @Test
    void maxDepthLimitsRecursion() throws Exception {
        assertEquals("L0[L0/M0[C]] L1[L1/M0[A D] L1/M1[B]] Isolated[F]",
            tree(drhier(dsm(VARS, DEPS), "-recursive", "-maxDepth", "1")));
    }

    @Test
    void modulesMergesSiblingsOfTheSameRules() throws Exception {
        assertEquals("L0[L0/M0[C]] L1[L1/M0[A B]] Isolated[D F]", tree(drhier(dsm(VARS, "A>C", "B>C"), "-recursive", "-modules")));
    }

    @Test
    void cycleIsSplitByItsControlVariable() throws Exception {
        // X, Y, Z form a cycle used by W; X has the lowest index of the equal out-degrees
        Path cycle = dsm(List.of("W", "X", "Y", "Z"), "X>Y", "Y>Z", "Z>X", "W>X");

        assertEquals("L0[L0/M0[L0/M0/L0[L0/M0/L0/M0[Z]] L0/M0/L1[L0/M0/L1/M0[Y]] L0/M0/Control[X]]] L1[L1/M0[W]]",
            tree(drhier(cycle, "-recursive")));

        // the strict hierarchy keeps the cycle whole
        DependencyMatrix<String> matrix = new SimpleDependencyMatrixFileService().load(cycle);
        assertEquals("L0[L0/M0[X Y Z]] L1[L1/M0[W]]",
            tree(new RecursiveStrictHierarchyService().compute(new RecursiveStrictHierarchyServiceOptions(), matrix)));
    }
}
