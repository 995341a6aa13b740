package com.zalritro.dv8.console.metrics;

import com.zalritro.dv8.ErrorCode;

/**
 * Defines unique error codes for the exceptions of the console scope.
 *
 */
public enum ErrorCodeRegistry implements ErrorCode {
    /**
     * Used by all three metrics commands when their output cannot be written.
     */
    UNABLE_TO_OPEN_OUTPUT_FILE("unable.output.metrics", "Unable to output the metrics.");

    private final String code;
    private final String defaultMessage;

    private ErrorCodeRegistry(String code, String defaultMessage) {
        // The stored code is the full key; for example, "unable.output.metrics" becomes
        // "com.zalritro.dv8.console.metrics.unable.output.metrics".
        this.code = PREFIX + code;
        this.defaultMessage = defaultMessage;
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

    /**
     * Must stay a compile-time constant: the constructor reads it, and an enum constructor may not
     * read a non-constant static field.
     */
    public static final String PREFIX = "com.zalritro.dv8.console.metrics.";
}
