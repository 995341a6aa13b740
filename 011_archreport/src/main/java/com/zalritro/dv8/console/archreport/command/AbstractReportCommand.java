/*
 * Runs report steps by handing them to a shell command. The two-argument execute looks up the name
 * from getCommandName in the shell's command map, builds the arguments with getOptions, and passes
 * both to the three-argument execute, which prints a progress line and runs the command. The other
 * hooks default to no options, no extended config, always valid, and a report and cleanup that do
 * nothing, so subclasses override only what they need.
 */
package com.zalritro.dv8.console.archreport.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.archreport.model.ArchReport;
import com.zalritro.dv8.console.archreport.ArchReportParams;
import com.zalritro.dv8.console.archreport.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.io.Console;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

public abstract class AbstractReportCommand implements ReportCommand {
    public static final String OPTION_OUTPUT_FILE = "outputFile";
    public static final String OPTION_OUTPUT_FOLDER = "outputFolder";
    public static final String OPTION_INPUT_FOLDER = "inputFolder";

    protected ResourceBundle resources;

    @Override
    public void execute(Shell shell, ArchReportParams params) throws IOException {
        final Map<String, ConsoleCommand> commandMap = shell.getCommands();
        final String commandName = getCommandName(params);
        // An unknown name fails with INVALID_COMMAND carrying that name, so shell.execute is never
        // reached.
        if (commandMap.containsKey(commandName)) {
            final ConsoleCommand command = commandMap.get(commandName);
            // The ConsoleCommand that was found is passed to getOptions so overrides can look at
            // it. The list becomes the String array that the shell takes.
            final String[] options = getOptions(command, params).toArray(new String[0]);
            execute(shell, commandName, options);
        } else {
            throw DeviateExceptionBuilder.build(
                    ErrorCodeRegistry.INVALID_COMMAND,
                    "command",
                    commandName
            );
        }
    }

    @Override
    public void execute(Shell shell, String command, String[] options) throws IOException {
        final Console console = shell.getConsole();

        // Flushing before shell.execute makes the "Run ..." line appear ahead of any output from
        // the command itself.
        console.println("Run %s...", command);
        console.flush();

        shell.execute(command, options);
    }

    @Override
    public List<String> getOptions(ConsoleCommand command, ArchReportParams params) {
        // Returns a new mutable list on each call, because subclasses call super and append their
        // flags to it.
        return new ArrayList<>();
    }

    @Override
    public boolean needExtendedConfig(ArchReportParams params) {
        return false;
    }

    @Override
    public String getExtendedConfigPath(ArchReportParams params) {
        return null;
    }

    @Override
    public boolean isCommandValid(ArchReportParams params) {
        return true;
    }

    @Override
    public void report(ArchReport report, ArchReportParams params) {
        // Do nothing
    }

    @Override
    public void cleanup(ArchReportParams params) {
        // Do nothing
    }

    protected String getValue(String value) {
        // Null or empty becomes "-". For example, getValue("") gives "-" and getValue("x") gives
        // "x".
        return (Objects.nonNull(value) && !value.isEmpty()) ? value : "-";
    }
}
