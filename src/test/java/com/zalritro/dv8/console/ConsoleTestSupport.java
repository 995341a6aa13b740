package com.zalritro.dv8.console;

import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the program's console context once per test class, as Program does, with System.out
 * captured before the console bean is made (without a terminal it writes to System.out).
 */
public abstract class ConsoleTestSupport {

    protected static ClassPathXmlApplicationContext context;
    protected static Shell shell;
    private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private static PrintStream originalOut;

    @TempDir
    protected static Path dir;

    /** An extended configuration whose name processors keep only names ending in .java. */
    protected static final String JAVA_NAMES_CONFIG = "<beans xmlns=\"http://www.springframework.org/schema/beans\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
        + " http://www.springframework.org/schema/beans/spring-beans.xsd\">"
        + "<bean id=\"nameProcessors\" class=\"com.zalritro.dv8.naming.NameProcessors\"><property name=\"namePreProcessors\">"
        + "<list><bean class=\"com.zalritro.dv8.naming.SimpleNameAffixFilteringPreProcessor\"><property name=\"suffix\" value=\".java\"/>"
        + "</bean></list></property></bean></beans>";

    @BeforeAll
    static void loadContext() {
        // help prints the version of this package, which exists once one of its classes is loaded
        Program.class.getName();
        originalOut = System.out;
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        context = new ClassPathXmlApplicationContext("classpath:/META-INF/applicationConsoleContext.xml");
        shell = context.getBean("console:shell", Shell.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
        System.setOut(originalOut);
    }

    /** What the console printed since the last call. */
    protected static String output() {
        try {
            context.getBean("console:console", Console.class).flush();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        String text = captured.toString(StandardCharsets.UTF_8);
        captured.reset();
        return text;
    }

    protected static Path write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text);
    }

    protected static String path(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * Writes base.json, a JSON matrix of the variables with one cell per "src dest Type[=weight] ..." (indices
     * into the variables, weight 1 where left out), and converts it with core:convert-matrix to base.dv8-dsm.
     */
    protected static Path dsm(Path base, List<String> variables, String... cells) throws IOException {
        String json = "{\"variables\":[" + variables.stream().map(v -> "\"" + v + "\"").collect(Collectors.joining(","))
            + "],\"cells\":[" + Stream.of(cells).map(ConsoleTestSupport::cell).collect(Collectors.joining(",")) + "]}";
        Path input = Files.writeString(Path.of(base + ".json"), json);
        shell.execute("core:convert-matrix", "-outputFile", base.toString(), input.toString());
        return Path.of(base + ".dv8-dsm");
    }

    private static String cell(String text) {
        String[] p = text.split(" ");
        return "{\"src\":" + p[0] + ",\"dest\":" + p[1] + ",\"values\":{" + Stream.of(p).skip(2).map(v -> v.split("="))
            .map(v -> "\"" + v[0] + "\":" + (v.length > 1 ? v[1] : "1")).collect(Collectors.joining(",")) + "}}";
    }

    protected static DependencyMatrix<String> load(Path file) {
        return new SimpleDependencyMatrixFileService().load(file);
    }

    /** The names of the dependency types in a cell. */
    protected static Set<String> types(DependencyMatrix<String> matrix, int row, int col) {
        return matrix.get(row, col).stream().map(d -> d.getType().getName())
            .collect(Collectors.toCollection(TreeSet::new));
    }
}
