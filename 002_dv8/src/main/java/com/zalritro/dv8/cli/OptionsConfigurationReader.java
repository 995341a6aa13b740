/*
 * Builds a commons-cli Options set from a JSON object whose keys are option names and whose values
 * are OptionConfiguration records. The stream overload of load first parses the whole map through
 * loadConfig. createOption then turns each entry into an Option and looks up its description in
 * the given ResourceBundle. The JSON mapper and its type reference are static and shared by all
 * instances.
 */
package com.zalritro.dv8.cli;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

public class OptionsConfigurationReader {
    private static final ObjectMapper JSON_MAPPER;
    private static final OptionsMapTypeReference MAP_TYPE_REFERENCE;

    static {
        JSON_MAPPER = new ObjectMapper();
        MAP_TYPE_REFERENCE = new OptionsMapTypeReference();
    }

    public Options load(final InputStream in, final ResourceBundle resources) throws IOException {
        final Map<String, OptionConfiguration> config = loadConfig(in);
        return load(config, resources);
    }

    public Options load(final Map<String, OptionConfiguration> config, final ResourceBundle resources) {
        final Options result = new Options();
        for (Map.Entry<String, OptionConfiguration> entry: config.entrySet()) {
            final Option opt = createOption(entry.getKey(), entry.getValue(), resources);
            result.addOption(opt);
        }
        return result;
    }

    public Map<String, OptionConfiguration> loadConfig(final InputStream in) throws IOException {
        try (final InputStreamReader jsonSource = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            final Map<String, OptionConfiguration> config;
            // Reads through the single static mapper are serialized by locking on it.
            synchronized (JSON_MAPPER) {
                config = JSON_MAPPER.readValue(jsonSource, MAP_TYPE_REFERENCE);
            }
            return config;
        }
    }

    protected Option createOption(final String name, final OptionConfiguration config, final ResourceBundle resources) {
        final Option.Builder builder = Option.builder(name);
        final String desc = config.getDescription();
        if (StringUtils.isNotEmpty(desc)) {
            // getString throws MissingResourceException if the bundle lacks the key.
            builder.desc(resources.getString(desc));
        }

        if (StringUtils.isNotEmpty(config.getLongName())) {
            builder.longOpt(config.getLongName());
        }

        builder.hasArg(config.hasArgument());

        if (StringUtils.isNotEmpty(config.getArgumentName())) {
            builder.argName(config.getArgumentName());
        }
        else if (config.hasArgument()) {
            // If hasArg is true but argName is not set, the argument name defaults to the
            // upper-cased option name, so key "out" shows as OUT in help. Locale.ENGLISH keeps
            // this independent of the default locale, as with the Turkish dotted i.
            builder.argName(name.toUpperCase(Locale.ENGLISH));
        }

        builder.required(config.isRequired());
        return builder.build();
    }

    /**
     * Passes the full generic type Map<String, OptionConfiguration> to Jackson, which a plain
     * Class could not carry.
     */
    private static final class OptionsMapTypeReference
            extends TypeReference<Map<String, OptionConfiguration>> {

    }

}
