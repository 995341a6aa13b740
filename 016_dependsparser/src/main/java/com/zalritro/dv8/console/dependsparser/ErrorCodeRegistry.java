/*
 * Error codes for console file read and write failures, each holding a full code with a shared
 * prefix and a default message whose ${file} placeholder is filled from the argument named by
 * FILE_ARG.
 */
package com.zalritro.dv8.console.dependsparser;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {

    FILE_READ_ERROR("file.read.error", "Error reading file '${file}'."),
    FILE_WRITE_ERROR("file.write.error", "Error writing file '${file}'.");

    public static final String PREFIX = "com.zalritro.dv8.console.";

    /**
     * Argument key matching the ${file} placeholder in both default messages.
     */
    public static final String FILE_ARG = "file";

    private final String code;

    private final String defaultMessage;

    private ErrorCodeRegistry(String code, String defaultMessage) {
        // Stored with the prefix, e.g. "com.zalritro.dv8.console.file.read.error".
        this.code = PREFIX + code;
        this.defaultMessage = defaultMessage;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getCodePrefix() {
        // Returns the bare prefix, while getCode returns the prefix joined with the short code.
        return PREFIX;
    }

    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }
}
