/*
 * Defines the console's error codes as enum constants, each pairing a full code string with a
 * default message template whose ${...} placeholders match the *_ARG name constants. The
 * constructor joins PREFIX to each short code, and the three getters expose the stored values
 * through the ErrorCode interface.
 */
package com.zalritro.dv8.console;

import com.zalritro.dv8.ErrorCode;

/**
 * Console error codes. Each code is stored with PREFIX in front, so "command.not.found" becomes
 * "com.zalritro.dv8.console.command.not.found".
 */
public enum ErrorCodeRegistry implements ErrorCode {

    COMMAND_INITIALIZATION("command.initialize",
        "Unable to initialize commands."),

    COMMAND_NOT_FOUND("command.not.found",
        "Command '${command}' not found."),

    EXTENDED_CONFIG_FILE_NOT_FOUND("extended.config.file.not.found",
        "Extended config file '${file}' not found."),

    INITIALIZATION_ERROR("initialize.error",
        "Failed to initialize console."),

    INVALID_COMMAND_ARGUMENTS("invalid.command.args",
        "Invalid arguments to command. ${details}"),

    SCRIPT_FILE_NOT_FOUND("script.file.not.found",
        "Script file not found '${file}'."),

    UNKNOWN_ERROR("unknown",
        "An unknown error occurred."),

    UNSUPPORTED_CONVERSION_PLATFORM("unsupported.conversion.platform",
        "Unsupported name processor conversion platform '${platform}'."),

    ;

    /**
     * PREFIX ends in a dot so joining it with a short code needs no separator; HelpCommand also
     * strips that last character to find the package whose version it prints, so changing its form
     * changes that lookup too.
     */
    public static final String PREFIX = "com.zalritro.dv8.console.";

    /**
     * Names matching the ${command}, ${details} and ${file} placeholders in the messages above;
     * the ${platform} placeholder has no constant here.
     */
    public static final String COMMAND_ARG = "command";
    public static final String DETAILS_ARG = "details";
    public static final String FILE_ARG = "file";

    private final String code;
    private final String defaultMessage;

    private ErrorCodeRegistry(final String code, final String message) {
        this.code = PREFIX + code;
        this.defaultMessage = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getCodePrefix() {
        return PREFIX;
    }

    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }

}
