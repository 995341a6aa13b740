/*
 * Lists the console-core error codes, each pairing a short key with a default English message.
 * Some messages hold ${name} placeholders such as ${cluster}, ${matrix}, ${char} or ${types}. The
 * constructor joins PREFIX with each key, so getCode returns the full code while getCodePrefix
 * returns the shared prefix.
 */
package com.zalritro.dv8.console.core;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
    /**
     * The ${...} placeholders stay as literal text here; something else must fill them in when the
     * message is formatted.
     */
    CLUSTER_NAME_DUPLICATED("cluster.name.duplicated", "Duplicate clustering name '${cluster}'."),
    CLUSTER_NOT_FOUND("cluster.not.found", "Unable to find clustering with name '${cluster}'."),
    EMPTY_RESOURCE_NAME("empty.resource.name", "Name cannot be empty or blank."),
    INITIALIZATION_ERROR("initialization.error", "Unable to initialize file I/O services."),
    INVALID_RESOURCE_NAME("invalid.resource.names", "Invalid character in name: '${char}'"),
    MATRIX_NAME_DUPLICATED("matrix.name.duplicated", "Duplicate matrix name '${matrix}'."),
    MATRIX_NOT_FOUND("matrix.not.found", "Unable to find matrix with name '${matrix}'."),
    MATRIX_SIZE_ZERO("matrix.size.zero", "Cannot have a matrix with no variables."),
    MISSING_PROJECT("missing.project", "Missing project."),
    UNMAPPED_DEPENDENCY_TYPES("unmapped.depend.types", "Unmapped dependency types ${types}.");

    public static final String PREFIX = "com.zalritro.dv8.console.core.";
    /**
     * Argument name matching the ${char} placeholder in the INVALID_RESOURCE_NAME message.
     */
    public static final String CHAR_ARG = "char";

    private final String code;
    private final String defaultMessage;

    ErrorCodeRegistry(String code, String message) {
        // The stored code is always prefixed. For example, MISSING_PROJECT gets
        // "com.zalritro.dv8.console.core.missing.project".
        this.code = new StringBuilder(PREFIX).append(code).toString();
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
