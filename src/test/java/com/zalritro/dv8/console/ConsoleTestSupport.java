package com.zalritro.dv8.console;

import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.io.Console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
}
