/*
 * Collects every ConsoleCommand bean from the Spring context into one name-to-command map, keyed
 * by both the simple and the group-prefixed name, and runs commands by name against the current
 * console. Once the context is injected, afterPropertiesSet builds the map, drops names claimed by
 * more than one command, adds the built-in help, alias and shell commands, and gives every command
 * a help option. execute parses arguments with the command's own Options. The built-ins share that
 * same mutable map, so aliases are visible to later lookups, and shell scripts feed each line back
 * into execute.
 */
package com.zalritro.dv8.console.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cli.ConsoleHelpFormatter;
import com.zalritro.dv8.console.ErrorCodeRegistry;
import com.zalritro.dv8.console.command.AbstractConsoleCommand;
import com.zalritro.dv8.console.command.ConsoleCommand;
import com.zalritro.dv8.io.Console;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StrMatcher;
import org.apache.commons.text.StrTokenizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * A wrapper around a console which allows a user to interactively
 * type-in commands to a shell-like environment.
 */
public class Shell implements ApplicationContextAware, InitializingBean {

    private static final Logger logger = LogManager.getLogger(Shell.class);

    /**
     * Short help flag; the long form is the help command's simple name, so both -h and --help
     * switch execute to detailed help.
     */
    private static final String HELP_OPTION = "h";
    private static final String SHELL_COMMAND_GROUP = "shell:";

    /**
     * May be swapped between calls; execute reads the field each time, so output goes to whichever
     * console is set at that moment.
     */
    private Console console;

    private ApplicationContext appContext;

    /**
     * Holds each command under its simple and its prefixed name; HelpCommand and
     * AliasConsoleCommand keep this same reference, so entries must be changed in place rather
     * than replacing the map.
     */
    private Map<String, ConsoleCommand> commands;
    /**
     * Assigned in addShellCommands; execute, createHelpOption and listCommands dereference it, so
     * they rely on afterPropertiesSet having run.
     */
    private HelpCommand helpCommand;

    /**
     * Set the underlying console to use.
     *
     * <p>
     * This may be called multiple times, if, for example, the console
     * needs to be redirected to a file for either reading or writing.
     *
     * @param console Console to use.
     */
    public void setConsole(final Console console) {
        this.console = console;
    }

    /**
     * Get the currently setup console.
     *
     * @return Current console.
     */
    public Console getConsole() {
        return this.console;
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.appContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after setApplicationContext, so appContext is already set here.
        this.commands = new HashMap<>();

        final Map<String, ConsoleCommand> beans =
            this.appContext.getBeansOfType(ConsoleCommand.class);
        final List<String> duplicatedNames = new ArrayList<>();
        for (final ConsoleCommand cmd : beans.values()) {
            // A simple-name clash is recorded without a warning: two beans 'a:convert' and
            // 'b:convert' both put 'convert' on the duplicate list, while their prefixed names
            // stay unique.
            ConsoleCommand prev = this.commands.put(cmd.getSimpleName(), cmd);
            if (prev != null) {
                duplicatedNames.add(cmd.getSimpleName());
            }

            // A clash on the prefixed name is logged as a warning as well as recorded.
            prev = this.commands.put(cmd.getName(), cmd);
            if (prev != null) {
                logger.warn("Found multiple commands with same name: {}",
                    cmd.getName());
                duplicatedNames.add(cmd.getName());
            }
        }

        // Remove non-unique names. Then add any internal commands.
        for (final String dup : duplicatedNames) {
            // Removal happens after the loop, so a name claimed twice is dropped entirely, not
            // left with the last command put; in the example only 'a:convert' and 'b:convert'
            // remain.
            this.commands.remove(dup);
        }

        // Built-ins are added after duplicate removal, so they replace any bean using 'help',
        // 'alias' or 'shell' as a simple name, and they are keyed only by simple name.
        this.addShellCommands();

        // Update all the commands to additionally support the help option.
        final Option helpOpt = this.createHelpOption();
        // A command stored under two names appears twice in values(), so the same Option is added
        // to its Options more than once.
        for (final ConsoleCommand cmd : this.commands.values()) {
            cmd.getOptions().addOption(helpOpt);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Lising available commands");
            for (final Map.Entry<String, ConsoleCommand> entry : this.commands.entrySet()) {
                logger.debug("Available command: {} -> {}", entry.getKey(),
                    entry.getValue().getClass().getName());
            }
        }
    }

    /**
     * Get a mapping of all the currently setup commands.
     *
     * @return All setup commands mapped to their prefixed names.
     */
    public Map<String, ConsoleCommand> getCommands() {
        // The unmodifiable view is backed by the live map, so aliases added later show through it.
        return Collections.unmodifiableMap(this.commands);
    }

    private void addShellCommands() {
        // Each built-in receives this same map, so help lookups see aliases and the alias command
        // writes where execute reads.
        this.helpCommand = new HelpCommand(this.commands);
        this.commands.put(this.helpCommand.getSimpleName(), this.helpCommand);

        final AliasConsoleCommand aliasCommand =
            new AliasConsoleCommand(this.commands);
        this.commands.put(aliasCommand.getSimpleName(), aliasCommand);

        final ShellCommand shellCommand = new ShellCommand();
        this.commands.put(shellCommand.getSimpleName(), shellCommand);
    }

    /**
     * Run a command with given arguments.
     *
     * @param commandName Command name to run.
     * @param args Arguments to pass to command. If any of these arguments
     * are associated with the help option, a detailed help for the command
     * is printed instead.
     */
    public void execute(final String commandName, final String... args) {
        // Any key works here: simple name, prefixed name or an alias.
        final ConsoleCommand cmd = this.commands.get(commandName);
        if (cmd == null) {
            throw DeviateExceptionBuilder.build(
                ErrorCodeRegistry.COMMAND_NOT_FOUND, ErrorCodeRegistry.COMMAND_ARG,
                commandName);
        }

        try {
            final DefaultParser parser = new DefaultParser();

            // Print the command help with additional detail.
            if (ArrayUtils.contains(args, "-" + HELP_OPTION) ||
                ArrayUtils.contains(args, "--" + this.helpCommand.getSimpleName())) {
                this.helpCommand.execute(this.console,
                    parser.parse(new Options(), new String[]{ commandName }));
                return;
            }

            // Only ParseException, such as an unknown option, becomes INVALID_COMMAND_ARGUMENTS
            // carrying the parser's message; exceptions thrown by the command itself pass through
            // unchanged.
            final CommandLine opts = parser.parse(cmd.getOptions(), args);
            cmd.execute(this.console, opts);
        } catch (ParseException ex) {
            throw DeviateExceptionBuilder.build(
                ErrorCodeRegistry.INVALID_COMMAND_ARGUMENTS, ex, ErrorCodeRegistry.DETAILS_ARG,
                ex.getMessage());
        }
    }

    private Option createHelpOption() {
        // Uses helpCommand's name and description, so it must be created after addShellCommands.
        return Option.builder(HELP_OPTION)
            .longOpt(this.helpCommand.getSimpleName())
            .desc(this.helpCommand.getDescription())
            .build();
    }

    /**
     * Print a list of all the commands.
     *
     * <p>
     * This is exactly equivalent to calling {@link #execute(String, String...)}
     * with "help" and no arguments.
     */
    public void listCommands() {
        this.helpCommand.listCommands(this.console);
    }

    /**
     * Prints either the grouped command list or full usage for named commands, looking names up in
     * the shared map.
     */
    private static class HelpCommand extends AbstractConsoleCommand {

        private static final char PERIOD = '.';
        /**
         * The ideographic full stop lets descriptions written in CJK text also end at their first
         * sentence.
         */
        private static final char FULL_STOP = '。';
        private static final char CR = '\r';
        private static final char LF = '\n';
        private static final char GROUP_SEPARATOR = ':';
        private static final String NAME_SEPARATOR = ", ";

        private final Map<String, ConsoleCommand> commands;

        HelpCommand(final Map<String, ConsoleCommand> commands) {
            this.commands = commands;
        }

        @Override
        public String getName() {
            return SHELL_COMMAND_GROUP + "help";
        }

        @Override
        public String getSimpleName() {
            return "help";
        }

        @Override
        public void execute(final Console console, final CommandLine args) {
            // No names gives the same output as listCommands; otherwise each name is looked up in
            // the shared map, so aliases and both name forms work, and an unknown name prints a
            // message instead of failing.
            if (args.getArgList().isEmpty()) {
                this.listCommands(console);
            } else {
                final ConsoleHelpFormatter formatter = new ConsoleHelpFormatter();
                for (final String name : args.getArgList()) {
                    final ConsoleCommand cmd = this.commands.get(name);
                    if (cmd == null) {
                        console.println(
                            this.resources.getString("unknown.command.message"),
                            name);
                    } else {
                        // The usage pattern receives the name as typed, which may be an alias.
                        final String usage = String.format(this.resources.getString("command.usage"),
                            name);
                        formatter.printHelp(usage, cmd.getDescription(), cmd.getOptions(),
                            cmd.getUsageArguments(), null);
                    }
                    console.println();
                }
            }
        }

        void listCommands(final Console console) {
            // Groups by the text before the last ':' of the full name; 'db:tools:export' falls in
            // 'db:tools', while a name with no ':' or starting with ':' goes to 'core'.
            final Map<String, Set<ConsoleCommand>> groups = new HashMap<>();
            // A command keyed twice is seen twice here, but adding the same instance to a set
            // keeps one entry.
            for (final ConsoleCommand cmd : this.commands.values()) {
                final String fullName = cmd.getName();
                final int index = fullName.lastIndexOf(GROUP_SEPARATOR);
                String groupName = "core";
                if (index > 0) {
                    groupName = fullName.substring(0, index);
                }

                Set<ConsoleCommand> list = groups.get(groupName);
                if (list == null) {
                    list = new HashSet<>();
                    groups.put(groupName, list);
                }

                list.add(cmd);
            }

            // PREFIX without its trailing dot gives "com.zalritro.dv8.console". The version comes
            // from that package's manifest metadata.
            final Package pkg = Package.getPackage(
                ErrorCodeRegistry.PREFIX.substring(0,
                    ErrorCodeRegistry.PREFIX.length() - 1));
            // With no implementation version in the manifest this is null and is passed to the
            // format as is.
            final String fullVersion = pkg.getImplementationVersion();
            console.printf(this.resources.getString("program.usage"),
                fullVersion);
            console.println();

            // Each group heading is followed by its commands, one per line,
            // and then an empty line.
            for (final String groupName : groups.keySet().stream()
                .sorted().collect(Collectors.toList())) {
                final Set<ConsoleCommand> commandGroup = groups.get(groupName);
                if (!commandGroup.isEmpty()) {
                    console.println(this.resources.getString("group.heading"),
                        groupName);
                    this.listGroupCommands(console, commandGroup);
                    console.println();
                }
            }
        }

        private void listGroupCommands(final Console console,
                                       final Collection<ConsoleCommand> group) {
            final List<ConsoleCommand> commandGroup = new ArrayList<>(group);
            // Within a group, commands print in order of their full names.
            commandGroup.sort(Comparator.comparing(ConsoleCommand::getName));

            for (final ConsoleCommand cmd : commandGroup) {
                // Only print out commands that exist.
                if (!this.commands.containsKey(cmd.getName()) &&
                    !cmd.getName().startsWith(SHELL_COMMAND_GROUP)) {
                    continue;
                }

                this.printCommand(console, cmd);
            }
        }

        private void printCommand(final Console console, final ConsoleCommand cmd) {
            final List<String> availableNames = new ArrayList<>(2);
            // A simple name dropped as a duplicate is left out, so 'a:convert' prints alone once
            // 'convert' is shared; alias names are never shown.
            if (this.commands.containsKey(cmd.getSimpleName())) {
                availableNames.add(cmd.getSimpleName());
            }

            // Always show the fully qualified name except for internal shell
            // commands.
            if (!cmd.getName().startsWith(SHELL_COMMAND_GROUP)) {
                availableNames.add(cmd.getName());
            }

            final String name = String.join(NAME_SEPARATOR, availableNames);

            // Only the first sentence or line of the description is shown.
            String desc = cmd.getDescription();
            // Cuts at the first period, ideographic full stop or line break, so "Converts files.
            // Accepts globs." shows as "Converts files".
            final int index = StringUtils.indexOfAny(desc, new char[]{
                PERIOD, FULL_STOP, CR, LF
            });
            if (index >= 0) {
                desc = desc.substring(0, index);
            }

            console.println(this.resources.getString("command.short.help"),
                name, desc);
        }
    }

    /**
     * Defined as a static class since it does not need to access
     * any of the state of the parent class.
     */
    private static final class AliasConsoleCommand
        extends AbstractConsoleCommand {

        /**
         * The new name works at once in Shell.execute and in help for a named command, but the
         * command list does not show it, since printCommand prints only simple and full names.
         */
        private final Map<String, ConsoleCommand> commands;

        AliasConsoleCommand(final Map<String, ConsoleCommand> commands) {
            this.commands = commands;
        }

        @Override
        public String getName() {
            return SHELL_COMMAND_GROUP + "alias";
        }

        @Override
        public String getSimpleName() {
            return "alias";
        }

        @Override
        public void execute(final Console console, final CommandLine args) {
            final List<String> list = args.getArgList();
            // Exactly two positional arguments are needed, the existing name then the new one, as
            // in 'alias convert c'.
            if (list.size() != 2) {
                throw DeviateExceptionBuilder.build(
                    ErrorCodeRegistry.INVALID_COMMAND_ARGUMENTS, ErrorCodeRegistry.DETAILS_ARG,
                    "Expected an existing command name and a new name.");
            }

            final String source = list.get(0);
            final ConsoleCommand cmd = this.commands.get(source);
            if (cmd == null) {
                throw DeviateExceptionBuilder.build(
                    ErrorCodeRegistry.COMMAND_NOT_FOUND, "command", source);
            }
            // put replaces whatever the new name already mapped to, including a built-in or
            // another command.
            this.commands.put(list.get(1), cmd);
        }
    }

    /**
     * Non-static because each script line is run through Shell.this.execute.
     */
    private final class ShellCommand
        extends AbstractConsoleCommand {

        @Override
        public String getName() {
            return SHELL_COMMAND_GROUP + "shell";
        }

        @Override
        public String getSimpleName() {
            return "shell";
        }

        @Override
        public void execute(final Console out,
                            final CommandLine args) {
            final List<String> files = args.getArgList();
            if (files.isEmpty()) {
                // With no files it only prints the warning and runs nothing.
                out.println(this.resources.getString("empty.inputs.warning"));
            } else {
                for (final String f : files) {
                    // Files run in the order given; an exception from one propagates and the later
                    // files are not run.
                    this.execute(out, f);
                }
            }
        }

        private void execute(final Console out, final String filename) {
            final Path path = Paths.get(filename);
            try (BufferedReader reader = Files.newBufferedReader(path)) {
                for (String line = reader.readLine(); line != null;
                    line = reader.readLine()) {

                    // Splits on space characters with quotes grouping words, so 'convert "my
                    // file.txt" -o out' gives command 'convert' and arguments 'my file.txt', '-o',
                    // 'out'; empty or all-space lines give no tokens and are skipped.
                    final StrTokenizer tokenizer = new StrTokenizer(line,
                        StrMatcher.spaceMatcher(), StrMatcher.quoteMatcher());
                    if (tokenizer.hasNext()) {
                        final String commandName = tokenizer.next();

                        // size() counts every token, so one is subtracted for the command name
                        // already taken.
                        final String[] args = new String[tokenizer.size() - 1];
                        for (int i = 0; i < args.length && tokenizer.hasNext(); ++i) {
                            args[i] = tokenizer.next();
                        }

                        // Echoes the raw line before running it, so output shows each command
                        // above its result; running through Shell.execute lets aliases defined
                        // earlier in the script apply.
                        out.println("%s", line);
                        Shell.this.execute(commandName, args);
                    }
                }
            } catch (final IOException ex) {
                // Only IOException from opening or reading is reported, as SCRIPT_FILE_NOT_FOUND,
                // even for a read error partway through; failures from the commands themselves
                // propagate unchanged.
                logger.warn("Unable to open script file: {}",
                    filename, ex);
                throw DeviateExceptionBuilder.build(
                    ErrorCodeRegistry.SCRIPT_FILE_NOT_FOUND, ex,
                    ErrorCodeRegistry.FILE_ARG, filename);
            }
        }
    }
}
