/*
 * Prints command-line help: printHelp writes to the console writer, or to System.err when no
 * console is attached, and emits the usage line, optional header, option table and optional footer
 * at a 100-column width. printUsage appends extra argument text to the usage line by capturing the
 * base usage output and trimming its line break.
 */
package com.zalritro.dv8.cli;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

public class ConsoleHelpFormatter extends HelpFormatter {

    /**
     * Wrap width in columns, set by the constructor and read back through getWidth.
     */
    public static final int DEFAULT_SCREEN_WIDTH = 100;

    public ConsoleHelpFormatter() {
        setWidth(DEFAULT_SCREEN_WIDTH);
    }

    public void printHelp(
            String cmdLineSyntax,
            String header,
            Options options,
            String additionalArgs,
            String footer
    ) {
        final PrintWriter pw;
        if (System.console() != null) {
            pw = System.console().writer();
        }
        else {
            pw = new PrintWriter(new OutputStreamWriter(System.err, Charset.defaultCharset()));
        }
        int width = getWidth();
        printUsage(pw, width, cmdLineSyntax, options, additionalArgs);
        if (StringUtils.isNotEmpty(header)) {
            printWrapped(pw, width, header);
        }
        printOptions(pw, width, options, getLeftPadding(), getDescPadding());
        if (StringUtils.isNotEmpty(footer)) {
            printWrapped(pw, width, footer);
        }
        // Flushed but not closed, so the console or System.err stays open for later output.
        pw.flush();
    }

    public void printUsage(PrintWriter pw, int width, String app, Options options, String additionalArgs) {
        final StringWriter writer = new StringWriter();
        try (final PrintWriter printer = new PrintWriter(writer)) {
            super.printUsage(printer, width, app, options);
        }
        final StringBuffer buf = writer.getBuffer();
        // Drop the trailing line break so the additional arguments follow on the same line
        buf.delete(buf.length() - System.lineSeparator().length(), buf.length());
        pw.print(writer.toString());

        // For example, a usage of "usage: tool [-v]" with additionalArgs "FILE" prints "usage:
        // tool [-v] FILE".
        printWrapped(pw, width, " " + additionalArgs);
    }

}
