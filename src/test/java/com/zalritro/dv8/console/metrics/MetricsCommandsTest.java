package com.zalritro.dv8.console.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalritro.dv8.console.ConsoleTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The three metrics commands through the shell on small hand-made matrices (row = dependent,
 * column = dependee). The layered matrix, without the two isolated files X and Y:
 * S -> R, A -> S, B -> S, C -> R. Its design-rule hierarchy: L0 {R}, L1 {S}, L2 {A,B} {C}
 * (A and B share the parent S), then the group "Isolated" {X,Y}.
 */
class MetricsCommandsTest extends ConsoleTestSupport {
    private static final String[] LAYERED = {"1 0 Call", "2 1 Call", "3 1 Use", "4 0 Call"};

    private Path layered(boolean isolated) throws Exception {
        List<String> files = List.of("R.java", "S.java", "A.java", "B.java", "C.java", "X.java", "Y.java");
        return dsm(dir.resolve(isolated ? "iso" : "plain"), files.subList(0, isolated ? 7 : 5), LAYERED);
    }

    private String run(String command, String... args) throws Exception {
        output();
        shell.execute(command, args);
        return output().replace(System.lineSeparator(), "\n");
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
    void everyItemIsolatedLeavesNothingToExclude() throws Exception {
        // one layer, "Isolated" {X,Y,Z}: DL 3/3; PC 3 diagonal pairs / 3^2; the exclude figures are the same
        Path input = dsm(dir.resolve("alone"), List.of("X.java", "Y.java", "Z.java"));
        assertEquals(Map.of("decouplingLevel", "100%", "decouplingLevelExcludeIsolatedItems", "100%",
            "numberOfIsolatedItems", "3", "numberOfFiles", "3"), json("decoupling-level", input));
        assertEquals(Map.of("propagationCost", "33.33%", "propagationCostExcludeIsolatedItems", "33.33%",
            "numberOfIsolatedItems", "3"), json("propagation-cost", input));
    }

    @Test
    void largeLastLayerModuleIsScaled() throws Exception {
        // six files using R share the parent R: one last-layer module of 6 > 5 files,
        // DL = 0 (R) + 6/7 / log5(6) = 0.857143 / 1.113283 = 76.99%
        List<String> files = new ArrayList<>(List.of("R.java"));
        List<String> cells = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            files.add("C" + i + ".java");
            cells.add(i + " 0 Use");
        }
        Map<String, String> result = json("decoupling-level",
            dsm(dir.resolve("star"), files, cells.toArray(String[]::new)));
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
