/*
 * Defines the error codes raised by the Cytoscape import, each pairing a full code string with a
 * default message whose ${...} placeholders are filled from named arguments. The full codes are
 * built once, when the enum constants are created.
 */
package com.zalritro.dv8.console.cytoscape;

import com.zalritro.dv8.ErrorCode;

/**
 * Each code is PREFIX plus the short code. For example, FILE_NOT_FOUND becomes
 * "com.zalritro.dv8.console.cytoscape.file.not.found". ${file} and ${type} are filled from FILE_ARG
 * and DEPENDENCY_TYPE_ARG.
 */
public enum ErrorCodeRegistry implements ErrorCode {
    FILE_NOT_FOUND("file.not.found", "Cytoscape file '${file}' not found."),
    FILE_READ_ERROR("file.read.error", "Error reading Cytoscape file."),
    INITIALIZATION_ERROR("initialization.error", "Unable to initialize Cytoscape file I/O services."),
    INVALID_FILE_FORMAT("invalid.file.format", "Invalid Cytoscape file format."),
    UNMAPPED_DEPENDENCY_TYPE("unmapped.depend.type", "Unmapped dependency type '${type}'.'");

    public static final String PREFIX = "com.zalritro.dv8.console.cytoscape.";
    public static final String FILE_ARG = "file";
    public static final String DEPENDENCY_TYPE_ARG = "type";

    private final String code;
    private final String defaultMessage;
    
    ErrorCodeRegistry(String code, String message) {
        // getCodePrefix returns PREFIX, a compile-time constant String, so its value is available
        // even while the enum constants are still being constructed.
        this.code = new StringBuilder().append(getCodePrefix()).append(code).toString();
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
