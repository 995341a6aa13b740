package com.zalritro.dv8.console.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.io.Console;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The three metrics commands through the shell on small hand-made matrices (row = dependent,
 * column = dependee). The layered matrix, without the two isolated files X and Y:
 * S -> R, A -> S, B -> S, C -> R. Its design-rule hierarchy: L0 {R}, L1 {S}, L2 {A,B} {C}
 * (A and B share the parent S), then the group "Isolated" {X,Y}.
 */
class MetricsCommandsTest {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final String LAYERED = "{\"src\":1,\"dest\":0,\"values\":{\"Call\":1}},"
        + "{\"src\":2,\"dest\":1,\"values\":{\"Call\":1}},{\"src\":3,\"dest\":1,\"values\":{\"Use\":1}},"
        + "{\"src\":4,\"dest\":0,\"values\":{\"Call\":1}}";
    private static ClassPathXmlApplicationContext context;
    private static Shell shell;
    private static Console console;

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

    /** Converts a JSON matrix of the given files and cells and returns the .dv8-dsm path. */
    private Path matrix(String name, String files, String cells) throws Exception {
        Path json = dir.resolve(name + ".json");
        Files.write(json, ("{\"variables\":[" + files + "],\"cells\":[" + cells + "]}").getBytes(StandardCharsets.UTF_8));
        shell.execute("core:convert-matrix", "-outputFile", dir.resolve(name).toString(), json.toString());
        return dir.resolve(name + ".dv8-dsm");
    }

    private Path layered(boolean isolated) throws Exception {
        String files = "\"R.java\",\"S.java\",\"A.java\",\"B.java\",\"C.java\"";
        return isolated ? matrix("iso", files + ",\"X.java\",\"Y.java\"", LAYERED) : matrix("plain", files, LAYERED);
    }

    private String run(String command, String... args) throws Exception {
        OUT.reset();
        shell.execute(command, args);
        console.flush();
        return OUT.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> json(String command, Path input) throws Exception {
        run(command, "-outputFile", dir.resolve("result").toString(), input.toString());
        return new ObjectMapper().readValue(dir.resolve("result.json").toFile(), Map.class);
    }

    @Test
    void propagationCost() throws Exception {
        // reachable pairs incl. the diagonal: R 1, S 2, A 3, B 3, C 2, X 1, Y 1 = 13;
        // 13/7^2 = 26.53%, without the isolated X, Y (13-2)/5^2 = 44%
        Path input = layered(true);
        assertEquals("The number of files: 7. The number of isolated items: 2.\nPC: 26.53%\n"
            + "PC excluding isolated items: 44%\n", run("metrics:propagation-cost", input.toString()));
        assertEquals(Map.of("propagationCost", "26.53%", "propagationCostExcludeIsolatedItems", "44%",
            "numberOfIsolatedItems", "2"), json("propagation-cost", input));
    }

    @Test
    void decouplingLevel() throws Exception {
        // N = 7. R (L0): 1/7 * (1 - {S,A,B,C}/6 later items) = 1/21; S (L1): 1/7 * (1 - {A,B}/5) = 3/35;
        // {A,B}, {C} (L2, no later dependents) 3/7; X, Y (last layer "Isolated") 2/7: 89/105 = 84.76%.
        // Without "Isolated", N = 5: R 1/5 * (1 - 4/4) = 0, S 1/5 * (1 - 2/3) = 1/15, L2 last 3/5: 66.67%.
        Path input = layered(true);
        assertEquals("The number of files: 7. The number of isolated items: 2.\nDL: 84.76%\n"
            + "DL excluding isolated items: 66.67%\n", run("metrics:decoupling-level", input.toString()));
        assertEquals(Map.of("decouplingLevel", "84.76%", "decouplingLevelExcludeIsolatedItems", "66.67%",
            "numberOfIsolatedItems", "2", "numberOfFiles", "7"), json("decoupling-level", input));
    }

    @Test
    void independenceLevel() throws Exception {
        // last layer before "Isolated": L2 = {A,B,C}; 3 / (7 - 2) = 60%
        Path input = layered(true);
        assertEquals("IL: 60%. The number of isolated items: 2\n", run("metrics:independence-level", input.toString()));
        assertEquals(Map.of("independenceLevel", "60%", "numberOfIsolatedItems", "2"),
            json("independence-level", input));
    }

    @Test
    void withoutIsolatedItems() throws Exception {
        // no "Isolated" group and no isolated line; PC 11/25, DL and IL as the exclude figures above
        Path input = layered(false);
        assertEquals("The number of files: 5. The number of isolated items: 0.\nPC: 44%\n",
            run("metrics:propagation-cost", input.toString()));
        assertEquals("The number of files: 5. The number of isolated items: 0.\nDL: 66.67%\n",
            run("metrics:decoupling-level", input.toString()));
        assertEquals(Map.of("decouplingLevel", "66.67%", "decouplingLevelExcludeIsolatedItems", "66.67%",
            "numberOfIsolatedItems", "0", "numberOfFiles", "5"), json("decoupling-level", input));
        assertEquals(Map.of("independenceLevel", "60%", "numberOfIsolatedItems", "0"),
            json("independence-level", input));
    }

    @Test
    void largeLastLayerModuleIsScaled() throws Exception {
        // six files using R share the parent R: one last-layer module of 6 > 5 files,
        // DL = 0 (R) + 6/7 / log5(6) = 0.857143 / 1.113283 = 76.99%
        StringBuilder files = new StringBuilder("\"R.java\"");
        StringBuilder cells = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            files.append(",\"C").append(i).append(".java\"");
            cells.append(i > 1 ? "," : "").append("{\"src\":").append(i).append(",\"dest\":0,\"values\":{\"Use\":1}}");
        }
        Map<String, String> result = json("decoupling-level", matrix("star", files.toString(), cells.toString()));
        assertEquals("76.99%", result.get("decouplingLevel"));
    }

    @Test
    void rejectsInputCounts() throws Exception {
        for (String command : new String[] {"decoupling-level", "independence-level", "propagation-cost"}) {
            assertEquals("No input file given.\n", run(command, "-outputFile", dir.resolve("r").toString()));
            assertEquals("Only one input file is accepted.\n", run(command, "a.dv8-dsm", "b.dv8-dsm"));
        }
        assertFalse(Files.exists(dir.resolve("r.json")));
    }
}
