/*
 * Text console abstraction: formatted output through a PrintWriter, line and password input, and
 * flushing of pending output.
 */
package com.zalritro.dv8.io;

import java.io.Flushable;
import java.io.PrintWriter;
import java.util.Scanner;

public interface Console extends Flushable {
    PrintWriter getOutput();

    Scanner getInput();

    void printf(String format, Object... args);

    void println(String format, Object... arguments);

    void println();

    String readLine();

    char[] readPassword();
}
