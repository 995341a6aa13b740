package com.zalritro.dv8.console.scm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.io.EmbeddedConsole;

import java.io.ByteArrayInputStream;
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
 * -paramsOutputFile of the history-matrix commands. A command keeps the dates of every run it has
 * made, so this class has its own context and the runs below are its only ones.
 */
class HistoryParamsOutputTest {

    static ClassPathXmlApplicationContext context;
    static Shell shell;

    @TempDir
    Path dir;

    @BeforeAll
    static void loadContext() {
        context = new ClassPathXmlApplicationContext("classpath:/META-INF/applicationConsoleContext.xml");
        shell = context.getBean("console:shell", Shell.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    static Map<?, ?> json(Path file) throws Exception {
        return new ObjectMapper().readValue(file.toFile(), Map.class);
    }

    @Test
    void paramsOutputFileHoldsTheDatesOfTheCommitsTaken() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final EmbeddedConsole console = new EmbeddedConsole(new ByteArrayInputStream(new byte[0]), new PrintStream(out));
        shell.setConsole(console);
        final String log = Files.writeString(dir.resolve("history.txt"), ScmCommandsTest.GIT_LOG).toString();

        // no commit in range: no matrix, a warning, and empty dates
        shell.execute("scm:history:gittxt:convert-matrix", "-stop", "2019-12-31T00:00:00Z",
                "-paramsOutputFile", dir.resolve("none").toString(), "-outputFile", dir.resolve("none").toString(), log);
        console.flush();
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("no matrix written"));
        assertFalse(Files.exists(dir.resolve("none.dv8-dsm")));
        assertEquals(Map.of("start", "", "stop", ""), json(dir.resolve("none.json")));

        // the dates are taken in each commit's own offset
        shell.execute("scm:history:gittxt:convert-matrix", "-start", "2020-01-02T09:11:12Z",
                "-paramsOutputFile", dir.resolve("params").toString(), "-outputFile", dir.resolve("m").toString(), log);
        assertEquals(Map.of("start", "2020-01-02", "stop", "2020-03-04"), json(dir.resolve("params.json")));
        assertTrue(Files.exists(dir.resolve("m.dv8-dsm")));
    }
}
