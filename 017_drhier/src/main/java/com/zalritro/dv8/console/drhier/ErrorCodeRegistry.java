/*
 * Holds error codes for this console module, each carrying a code string under a shared prefix and
 * a default message exposed through the ErrorCode interface. The enum declares no constants.
 */
package com.zalritro.dv8.console.drhier;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {

    ;

    public static final String PREFIX = "com.zalritro.dv8.console.dr-hier.";

    private final String code;
    private final String defaultMessage;

    ErrorCodeRegistry(String code, String message) {
        // The stored code is PREFIX plus the given code; "x" becomes
        // "com.zalritro.dv8.console.dr-hier.x".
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
