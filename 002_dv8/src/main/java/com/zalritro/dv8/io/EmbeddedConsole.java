/*
 * Implements Console over plain streams, System.in and System.out by default. It reads through a
 * Scanner and writes through a PrintWriter, both using UTF-8.
 */
package com.zalritro.dv8.io;

import com.zalritro.dv8.license.Licensed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@Licensed("dv8.sdk")
public class EmbeddedConsole implements Console {
    private final Scanner in;
    private final PrintWriter out;

    public EmbeddedConsole() {
        this(System.in, System.out);
    }

    public EmbeddedConsole(final InputStream in, final PrintStream out) {
        this.in = new Scanner(in, StandardCharsets.UTF_8.name());
        // There is no autoflush, so printf and println output may stay buffered until flush is
        // called.
        this.out = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    @Override
    public void flush() throws IOException {
        this.out.flush();
    }

    @Override
    public PrintWriter getOutput() {
        return this.out;
    }

    @Override
    public Scanner getInput() {
        return this.in;
    }

    @Override
    public void printf(String format, Object... args) {
        this.out.printf(format, args);
    }

    @Override
    public void println(String format, Object... args) {
        // Formats first, then ends the line with the platform line separator.
        printf(format, args);

        this.out.println();
    }

    @Override
    public void println() {
        this.out.println();
    }

    @Override
    public String readLine() {
        return this.in.nextLine();
    }

    @Override
    public char[] readPassword() {
        // Works like readLine but returns a char array; nextLine throws NoSuchElementException
        // once the input is exhausted.
        return this.in.nextLine().toCharArray();
    }
}
