/*
 * Error codes and default messages for failures in this package, implementing ErrorCode. Each
 * constant stores its full code with PREFIX already applied, while getCodePrefix returns the
 * prefix alone.
 */
package com.zalritro.dv8.scm.list.service;

import com.zalritro.dv8.ErrorCode;

/**
 * Each code gets PREFIX in front, so FILE_NOT_FOUND yields
 * "com.zalritro.dv8.console.loadbugfile.file.not.found".
 */
public enum ErrorCodeRegistry implements ErrorCode {

    FILE_NOT_FOUND("file.not.found", "List file '${file}' not found."),
    LIST_NOT_FOUND("list.file.not.found", "List file '${file}' not found."),
    INVALID_FILE_FORMAT("invalid.file.format", "invalid file format."),
    UNABLE_TO_OPEN_OUTPUT_FILE("unable.open.output.file", "unable to write to output file."),
    UNABLE_TO_OPEN_INPUT_FILE("unable.open.input.file", "unable to open input file."),
    SERIALIZATION_ERROR("serialization.error", "serialization.error");

    public static final String PREFIX = "com.zalritro.dv8.console.loadbugfile.";

    /**
     * Name of the placeholder that the file-related messages fill in as ${file}.
     */
    public static final String FILE_ARG = "file";

    private final String code;

    private final String defaultMessage;

    ErrorCodeRegistry(final String code, final String defaultMessage) {
        // Prefixing once at construction means getCode returns the full code without work per
        // call.
        this.code = ErrorCodeRegistry.PREFIX + code;
        this.defaultMessage = defaultMessage;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getCodePrefix() {
        return ErrorCodeRegistry.PREFIX;
    }

    @Override
    public String getDefaultMessage() {
        return this.defaultMessage;
    }

}
