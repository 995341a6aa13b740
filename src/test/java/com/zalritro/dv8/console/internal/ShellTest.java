/*
 * Tests of the shell itself, run through ConsoleTestSupport's shared shell: the grouped help
 * listing, help for named commands, aliases, running a script file, and failures for unknown
 * commands or bad options. Console text is read through output(), while help for a named command
 * is caught by swapping System.err for a buffer. Failing commands are expected to throw
 * DeviateException with a specific error code from ErrorCodeRegistry.
 */
package com.zalritro.dv8.console.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.ConsoleTestSupport;
import com.zalritro.dv8.console.ErrorCodeRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ShellTest extends ConsoleTestSupport {

    @Test
    void helpListsEveryCommandByGroup() {
        // Called before the command so the next output() returns only what help printed.
        output();
        shell.execute("help");
        String text = output();
        assertTrue(text.contains("Usage: <command> [options] [arguments]"), text);
        assertTrue(text.contains("core:\n"), text);
        assertTrue(text.contains("export-matrix, core:export-matrix"), text);
        assertTrue(text.contains("Exports a binary dependency matrix as JSON, or as XML with -xml\n"), text);
        assertTrue(text.contains("core:convert-matrix"), text);
        assertTrue(text.contains("and saves it as a dv8-clsx clustering\n"), text);
        assertTrue(text.contains("license:\n") && text.contains("deactivate, license:deactivate"), text);
        assertTrue(text.contains("shell:\n") && text.contains("  alias "), text);
    }

    @Test
    void helpForOneCommandGoesToStandardErrorAndAnUnknownNameToTheConsole() {
        // Kept so the finally block can put back the real stream; otherwise later tests would
        // print into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on, so text is in buf as soon as it is printed.
        System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            output();
            // The known name prints its help to standard error, while the unknown one is reported
            // on the console.
            shell.execute("help", "split-depends", "nosuch");
            assertTrue(output().contains("Unknown command: nosuch"));
            String help = buf.toString(StandardCharsets.UTF_8);
            assertTrue(help.contains("split-depends") && help.contains("-depends <types>"), help);
            assertTrue(help.contains("comma-separated dependency type names"), help);
            assertTrue(help.contains("-h,--help"), help);
            // Cleared so the next check sees only the merge-matrix help.
            buf.reset();
            // -h wins over arguments that would not parse
            shell.execute("merge-matrix", "-nosuch", "-h");
            assertTrue(buf.toString(StandardCharsets.UTF_8).contains("Merges several binary dependency matrices"));
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void aliasAddsANameAndRejectsBadArguments() {
        // Adds hilfe as a second name for the existing help command.
        shell.execute("alias", "help", "hilfe");
        assertTrue(shell.getCommands().containsKey("hilfe"));
        output();
        shell.execute("hilfe");
        assertTrue(output().contains("Usage: <command>"));
        // A single argument is rejected, since alias needs an existing name and a new one.
        DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute("alias", "help"));
        assertEquals(ErrorCodeRegistry.INVALID_COMMAND_ARGUMENTS, ex.getErrorCode());
        assertEquals("Invalid arguments to command. Expected an existing command name and a new name.",
            ex.getLocalizedMessage());
        // A source name that is no command gives COMMAND_NOT_FOUND instead of an argument error.
        ex = assertThrows(DeviateException.class, () -> shell.execute("alias", "nosuch", "other"));
        assertEquals(ErrorCodeRegistry.COMMAND_NOT_FOUND, ex.getErrorCode());
    }

    @Test
    void shellRunsAScriptFileLineByLine() throws IOException {
        // The input name holds a space, so the script line quotes it.
        write("in put.json", "{\"variables\": [\"a\", \"b\"], \"cells\": [{\"src\": 0, \"dest\": 1, \"values\": {\"Call\": 1}}]}");
        String convert = "core:convert-matrix \"" + path("in put.json") + "\" -outputFile " + path("m");
        // The output name holds a percent sign; export-matrix adds .json to it.
        String export = "export-matrix " + path("m.dv8-dsm") + " -outputFile " + path("100%done");
        // The blank line between the commands is skipped: the captured output holds only the two
        // command lines, each echoed once.
        write("script.txt", convert + "\n\n" + export + "\n");
        output();
        shell.execute("shell", path("script.txt"));
        assertEquals(convert + "\n" + export + "\n", output());
        assertTrue(Files.readString(dir.resolve("100%done.json")).contains("\"Call\""));
        // A missing script file throws at once.
        DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute("shell", path("none.txt")));
        assertEquals(ErrorCodeRegistry.SCRIPT_FILE_NOT_FOUND, ex.getErrorCode());
    }

    @Test
    void unknownCommandAndBadOptionFail() {
        DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute("nosuch"));
        assertEquals(ErrorCodeRegistry.COMMAND_NOT_FOUND, ex.getErrorCode());
        assertEquals("Command 'nosuch' not found.", ex.getLocalizedMessage());
        // The unknown option fails the argument parse, unlike the -h case above.
        ex = assertThrows(DeviateException.class, () -> shell.execute("merge-matrix", "-nosuch", "x"));
        assertEquals(ErrorCodeRegistry.INVALID_COMMAND_ARGUMENTS, ex.getErrorCode());
    }
}
