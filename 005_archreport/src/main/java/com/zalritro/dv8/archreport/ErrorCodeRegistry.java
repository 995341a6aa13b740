/*
 * Defines this module's error codes. Each constant joins a shared package prefix to its short code
 * and keeps a default message, and both are read back through the ErrorCode getters.
 */
package com.zalritro.dv8.archreport;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
    FILE_WRITE_ERROR("file.write.error", "Error build arch report file."),
    ;
    public static final String PREFIX = "com.zalritro.dv8.archreport.";

    private final String code;
    private final String defaultMessage;

    ErrorCodeRegistry(final String code, final String message) {
        // For example, "file.write.error" is stored as
        // "com.zalritro.dv8.archreport.file.write.error".
        this.code = PREFIX + code;
        this.defaultMessage = message;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getCodePrefix() {
        // Returns only the shared prefix, which is the same for every constant.
        return PREFIX;
    }

    @Override
    public String getDefaultMessage() {
        return this.defaultMessage;
    }
}
