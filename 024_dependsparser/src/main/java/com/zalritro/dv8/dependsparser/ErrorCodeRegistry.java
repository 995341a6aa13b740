/*
 * Error codes for this module, each pairing a prefixed code with a default message. The parser
 * services pass NOT_SUPPORT_FEATURE to DeviateExceptionBuilder.
 */
package com.zalritro.dv8.dependsparser;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
    NOT_SUPPORT_FEATURE("not.support.feature","Unsupported feature."),
    FOLDER_WRITE_ERROR("folder.write.error", "Error writing to folder '${file}'."),
    FOLDER_READ_ERROR("folder.read.error", "Error reading folder '${file}'.");

    /**
     * Matches the ${file} placeholder used in both folder messages.
     */
    public static final String FILE_ARG = "file";
    public static final String PREFIX = "com.zalritro.dv8.dependsparser.";
    private final String code, defaultMessage;

    private ErrorCodeRegistry(String code, String defaultMessage) {
        // The stored code carries the prefix. For example, "not.support.feature" becomes
        // "com.zalritro.dv8.dependsparser.not.support.feature".
        this.code = PREFIX+code;
        this.defaultMessage = defaultMessage;
    }
    @Override
    public String getCode() { return code; }

    @Override
    public String getCodePrefix() { return PREFIX; }

    @Override
    public String getDefaultMessage() { return defaultMessage; }
}
