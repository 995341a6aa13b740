package com.zalritro.dv8.console.dependsparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.opencsv.CSVReader;
import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.dependsparser.ErrorCodeRegistry;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * depends:parser and depends:metric through the shell, on Java sources read by the stand-ins in
 * stubs/java.
 */
class DependsCommandsTest {

    private static ClassPathXmlApplicationContext context;
    private static Shell shell;

    @TempDir
    Path dir;

    private Path src;

    @BeforeAll
    static void setUp() {
        context = new ClassPathXmlApplicationContext("classpath:/META-INF/applicationConsoleContext.xml");
        shell = context.getBean("console:shell", Shell.class);
    }

    @AfterAll
    static void tearDown() {
        context.close();
    }

    @BeforeEach
    void writeSources() throws IOException {
        src = dir.resolve("src");
        write("app/model/Item.java", "package app.model;\n\n/** An item. */\npublic interface Item {\n}\n");
        write("app/shop/Book.java", "package app.shop;\n\nimport app.model.Item;\n\n"
            + "public class Book implements Item {\n    // the title\n    String title = \"// no comment\";\n}\n");
        write("app/shop/Novel.java", "package app.shop;\n\nimport app.model.*;\n/*\n * A novel.\n */\n"
            + "public class Novel extends Book {\n\n    Item next; /* the next one */\n}\n");
    }

    @Test
    void parserOutputConvertsToAMatrixOfTheDependencies() throws IOException {
        final DependencyMatrix<String> matrix = parseAndConvert("-detail");
        assertEquals(List.of("app/model/Item.java", "app/shop/Book.java", "app/shop/Novel.java"),
            matrix.getVariables());
        assertEquals(List.of("app/shop/Book.java>app/model/Item.java Implement 1.0 [app.shop.Book:5>app.model.Item:4]",
            "app/shop/Book.java>app/model/Item.java Import 1.0 [app.shop.Book:3>app.model.Item:4]",
            "app/shop/Novel.java>app/model/Item.java Import 1.0 [app.shop.Novel:3>app.model.Item:4]",
            "app/shop/Novel.java>app/shop/Book.java Extend 1.0 [app.shop.Novel:7>app.shop.Book:5]"), cells(matrix));
    }

    @Test
    void metricWritesTheLinesOfCodePerFile() throws IOException {
        shell.execute("depends:metric", "-inputFolder", src.toString(), "-outputFolder", dir.resolve("out").toString(),
            "-projectName", "loc");
        final List<String> rows = new ArrayList<>();
        try (Reader reader = Files.newBufferedReader(dir.resolve("out/loc.csv"))) {
            new CSVReader(reader).readAll().forEach(row -> rows.add(row[0] + "," + row[1] + "," + row[2]));
        }
        assertEquals(List.of("Language,File,LOC", "java,app/model/Item.java,3", "java,app/shop/Book.java,5",
            "java,app/shop/Novel.java,5"), rows);
    }

    @Test
    void parserWithoutDetailWritesNoDetails() throws IOException {
        assertEquals(4, cells(parseAndConvert()).size());
        assertFalse(Files.readString(dir.resolve("depends-output/dependency.json")).contains("\"details\""));
    }

    @Test
    void parserRefusesOtherLanguagesAndMissingInputs() {
        final Path out = dir.resolve("out");
        DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute("depends:parser",
            "-language", "cpp", "-inputFolder", src.toString(), "-outputFolder", out.toString(), "-projectName", "p"));
        assertEquals(ErrorCodeRegistry.NOT_SUPPORT_FEATURE, ex.getErrorCode());
        assertFalse(Files.exists(out.resolve("p.json")));

        ex = assertThrows(DeviateException.class, () -> shell.execute("depends:metric", "-inputFolder",
            dir.resolve("none").toString(), "-outputFolder", out.toString(), "-projectName", "p"));
        assertEquals(ErrorCodeRegistry.FOLDER_READ_ERROR, ex.getErrorCode());
    }

    private DependencyMatrix<String> parseAndConvert(final String... flags) throws IOException {
        final Path out = dir.resolve("depends-output");
        final List<String> args = new ArrayList<>(List.of("-language", "java", "-inputFolder", src.toString(),
            "-outputFolder", out.toString(), "-projectName", "dependency"));
        args.addAll(List.of(flags));
        shell.execute("depends:parser", args.toArray(new String[0]));
        shell.execute("core:convert-matrix", "-outputFile", dir.resolve("structure").toString(),
            out.resolve("dependency.json").toString());
        return new SimpleDependencyMatrixFileService().load(dir.resolve("structure.dv8-dsm"));
    }

    private static List<String> cells(final DependencyMatrix<String> matrix) {
        final List<String> cells = new ArrayList<>();
        for (List<Dependency<String>> row : matrix.getAllDependencies()) {
            for (Dependency<String> d : row) {
                cells.add(d.getSource() + ">" + d.getTarget() + " " + d.getType().getName() + " " + d.getWeight() + " "
                    + d.getDetails().stream().map(x -> x.getSource() + ":" + x.getSourceLine() + ">" + x.getTarget() + ":"
                        + x.getTargetLine()).collect(Collectors.toList()));
            }
        }
        cells.sort(null);
        return cells;
    }

    private void write(final String name, final String text) throws IOException {
        final Path file = src.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
