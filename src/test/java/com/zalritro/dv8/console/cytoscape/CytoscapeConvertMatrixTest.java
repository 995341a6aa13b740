package com.zalritro.dv8.console.cytoscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

class CytoscapeConvertMatrixTest {
    private static final String CMD = "cytoscape:convert-matrix";
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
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

    static String graph(String children) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<graph label=\"deps\" xmlns=\"http://www.cs.rpi.edu/XGMML\">\n" + children + "</graph>\n";
    }

    static String node(String id, String name) {
        return "<node id=\"" + id + "\" label=\"n" + id + "\"><att name=\"longName\" value=\"" + name + "\"/></node>\n";
    }

    static String edge(String source, String target, String kinds) {
        return "<edge source=\"" + source + "\" target=\"" + target + "\" label=\"e\">"
            + "<att name=\"dependency kind\" value=\"" + kinds + "\"/></edge>\n";
    }

    static Set<String> types(DependencyMatrix<String> matrix, int row, int col) {
        return matrix.get(row, col).stream().map(d -> d.getType().getName()).collect(Collectors.toCollection(TreeSet::new));
    }

    private DependencyMatrix<String> convert(String xml, String... options) throws Exception {
        Path input = dir.resolve("graph.xgmml");
        Files.write(input, xml.getBytes(StandardCharsets.UTF_8));
        String[] args = new String[options.length + 3];
        args[0] = input.toString();
        args[1] = "-outputFile";
        args[2] = dir.resolve("out").toString();
        System.arraycopy(options, 0, args, 3, options.length);
        shell.execute(CMD, args);
        return new SimpleDependencyMatrixFileService().load(dir.resolve("out.dv8-dsm"));
    }

    @Test
    void convertsGraphToMatrix() throws Exception {
        DependencyMatrix<String> matrix = convert(graph(node("1", "src/a/A.java") + node("2", "src/a/B.java")
            + node("3", "src/a/C.java") + edge("1", "2", "Call, Use") + edge("2", "3", "Call")));

        assertEquals(Arrays.asList("src/a/A.java", "src/a/B.java", "src/a/C.java"), matrix.getVariables());
        assertEquals(Set.of("Call", "Use"), types(matrix, 0, 1));
        assertEquals(Set.of("Call"), types(matrix, 1, 2));
        assertTrue(matrix.get(1, 0).isEmpty());
        assertEquals(2, matrix.getNonEmptyCellCount());
    }

    @Test
    void readerRules() throws Exception {
        // root-level att with foreign content is skipped; an edge before its nodes, an edge to a
        // node without name are dropped; unknown kinds become custom types; "Call,Use" is one kind
        String xml = graph("<att name=\"networkMetadata\"><foo xmlns=\"urn:x\">x</foo></att>\n"
            + edge("1", "2", "Call") + node("1", "A") + node("2", "B") + node("3", "")
            + edge("1", "3", "Call") + edge("2", "1", "Reflect, Call,Use"));
        DependencyMatrix<String> matrix = convert(xml);

        assertEquals(Arrays.asList("A", "B"), matrix.getVariables());
        assertTrue(matrix.get(0, 1).isEmpty());
        assertEquals(Set.of("Reflect", "Call,Use"), types(matrix, 1, 0));
    }

    @Test
    void mappingFileChoosesTypes() throws Exception {
        Path mapping = dir.resolve("types.mapping");
        Files.write(mapping, ("{\"Call\": {\"id\": {\"vendor\": 0, \"family\": 0, \"type\": 9}, \"name\": \"Invoke\"}}")
            .getBytes(StandardCharsets.UTF_8));
        DependencyMatrix<String> matrix = convert(graph(node("1", "A") + node("2", "B") + edge("1", "2", "Call, Use")),
            "-dependPath", mapping.toString());

        assertEquals(Set.of("Invoke", "Use"), types(matrix, 0, 1));
        Dependency<String> invoke = matrix.get(0, 1).stream().filter(d -> d.getType().getName().equals("Invoke"))
            .findFirst().get();
        assertEquals(DependencyType.typeId(0, 0, 9), invoke.getType().getId());
    }

    @Test
    void badInputs() throws Exception {
        Path input = dir.resolve("graph.xgmml");
        Files.write(input, graph(node("1", "A") + "<graphics/>\n").getBytes(StandardCharsets.UTF_8));
        DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute(CMD, input.toString()));
        assertEquals(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex.getErrorCode());

        ex = assertThrows(DeviateException.class, () -> shell.execute(CMD, dir.resolve("none.xgmml").toString()));
        assertEquals(ErrorCodeRegistry.FILE_NOT_FOUND, ex.getErrorCode());

        OUT.reset();
        shell.execute(CMD);
        shell.execute(CMD, "a.xgmml", "b.xgmml");
        console.flush();
        String printed = OUT.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("An input XGMML file is needed."), printed);
        assertTrue(printed.contains("Only one input file can be given."), printed);
        assertFalse(Files.exists(dir.resolve("out.dv8-dsm")));
    }
}
