/*
 * Gives each console command its resource bundle, its command-line Options and its usage
 * arguments, all loaded once in the constructor through the concrete subclass's class and class
 * loader. Options come from an optional resource named after the subclass with an '.options'
 * suffix, read into a configuration map and turned into Options by one shared reader that also
 * receives the bundle. A failed read is logged and rethrown as COMMAND_INITIALIZATION. Subclasses
 * supply the names and execute, and read messages through the protected resources field.
 */
package com.zalritro.dv8.console.command;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cli.OptionConfiguration;
import com.zalritro.dv8.cli.OptionsConfigurationReader;
import com.zalritro.dv8.console.ErrorCodeRegistry;
import com.zalritro.dv8.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;

/**
 * Base class for all console commands.
 */
public abstract class AbstractConsoleCommand implements ConsoleCommand {

    /**
     * One static reader serves every command, both for parsing the options file and for building
     * Options from it.
     */
    private static final OptionsConfigurationReader OPTIONS_READER =
        new OptionsConfigurationReader();

    protected final ResourceBundle resources;

    private final Options options;
    private String usageArguments;

    protected AbstractConsoleCommand() {
        final Class<?> clazz = this.getClass();
        this.resources = ResourceUtils.bundleFor(clazz,
            clazz.getClassLoader());
        // loadOptions reads this.resources, so the bundle must be assigned first; it also sets
        // usageArguments as a side effect.
        this.options = this.loadOptions();
    }

    private Options loadOptions() {
        final Map<String, OptionConfiguration> config = loadOptionsConfig();
        Options result = OPTIONS_READER.load(config, this.resources);

        // Without a 'usage.args' key the usage stays an empty string instead of getString throwing
        // MissingResourceException.
        if (this.resources.containsKey("usage.args")) {
            this.usageArguments = this.resources
                .getString("usage.args");
        } else {
            this.usageArguments = "";
        }
        return result;
    }

    private Map<String, OptionConfiguration> loadOptionsConfig() {
        final Class<? extends AbstractConsoleCommand> clazz = this.getClass();

        Map<String, OptionConfiguration> config = Collections.emptyMap();

        // The options file is optional and named after the command class.
        try (final InputStream in = clazz.getResourceAsStream(
            clazz.getSimpleName() + ".options")) {
            
            // getResourceAsStream gives null when the class has no options resource, leaving
            // config as the empty map.
            if (in != null) {
                config = OPTIONS_READER.loadConfig(in);
            }
        } catch (final IOException ex) {
            LogManager.getLogger(clazz).error(
                "Unable to load options configuration", ex);
            throw DeviateExceptionBuilder.build(
                ErrorCodeRegistry.COMMAND_INITIALIZATION);
        }

        return config;
    }

    @Override
    public Options getOptions() {
        return this.options;
    }

    @Override
    public String getDescription() {
        // ResourceBundle.getString throws MissingResourceException if the bundle has no
        // 'description' key.
        return this.resources.getString("description");
    }

    @Override
    public String getUsageArguments() {
        return this.usageArguments;
    }
}
