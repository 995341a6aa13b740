/*
 * Implements Console by delegating each call to the JVM's java.io.Console when one is attached,
 * and otherwise to an EmbeddedConsole over System.in and System.out. The choice is made once in
 * the constructor, and every method except getInput branches on whether console is set.
 */
package com.zalritro.dv8.io;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.Scanner;

public class SimpleConsole implements Console {

    /**
     * Either wraps the console's reader or shares the embedded console's Scanner, so getInput
     * serves both modes without branching.
     */
    private Scanner scanner;
    /**
     * After construction, exactly one of console and embeddedConsole is non-null.
     */
    private java.io.Console console;

    private EmbeddedConsole embeddedConsole;

    public SimpleConsole (){
      if (Objects.nonNull(System.console())) {
          this.console = System.console();
          this.scanner = new Scanner(this.console.reader());
      }else {
          this.embeddedConsole = new EmbeddedConsole();
          this.scanner = embeddedConsole.getInput();
      }
    }

    @Override
    public void flush() throws IOException {
      if (Objects.nonNull(this.console)) {
          this.console.flush();
      }else {
          embeddedConsole.flush();
      }
    }

    @Override
    public PrintWriter getOutput() {
        if (Objects.nonNull(this.console)) {
            return this.console.writer();
        }else {
            return embeddedConsole.getOutput();
        }
    }

    @Override
    public Scanner getInput() {
        return this.scanner;
    }

    @Override
    public void printf(final String format, final Object... args) {
        if (Objects.nonNull(this.console)) {
            this.console.printf(format, args);
        }else {
            embeddedConsole.printf(format, args);
        }
    }

    @Override
    public void println(final String format, final Object... args) {
        printf(format, args);

        println();

    }

    public void println() {
        if (Objects.nonNull(this.console)) {
            // %n writes the platform line separator, which matches the embedded console's println.
            this.console.printf("%n");
        }else {
            embeddedConsole.println();
        }
    }

    @Override
    public String readLine() {
        if (Objects.nonNull(this.console)) {
            // Returns null at end of input, whereas the embedded path's Scanner throws instead.
            return this.console.readLine();
        }else {
            return embeddedConsole.readLine();
        }

    }

    @Override
    public char[] readPassword() {
        if (Objects.nonNull(this.console)) {
            return this.console.readPassword();
        }else {
            return embeddedConsole.readPassword();
        }
    }
}
