package com.zalritro.dv8.console.command;

import com.zalritro.dv8.io.Console;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * A console command is a task that is invoked via the console.
 */
public interface ConsoleCommand {

    /**
     * Get the name of the command.
     *
     * <p>
     * The name of the command is also it's group prefixed. This allows
     * accessing the commands by group as well as individually from the
     * command-line.
     *
     * @return Command name with prefixed group.
     */
    String getName();

    /**
     * Gets the simple name of the command.
     *
     * <p>
     * This name is unprefixed and can be used directly from the
     * command-line.
     *
     * @return Command name without any prefixed group .
     */
    String getSimpleName();

    /**
     * Only the first sentence or line is shown in the command list.
     */
    String getDescription();

    Options getOptions();

    String getUsageArguments();

    /**
     * When run through Shell, args has already been parsed against getOptions(), including the
     * added help option.
     */
    void execute(final Console console, final CommandLine args);
}
