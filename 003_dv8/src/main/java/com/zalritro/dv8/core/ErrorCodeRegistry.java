/*
 * Defines the core error codes, each pairing a prefixed code string with a default message. The
 * JSON import and export services report failures through them via the ErrorCode interface.
 */
package com.zalritro.dv8.core;

import com.zalritro.dv8.ErrorCode;

/**
 * Each constant's code is PREFIX plus its short key, e.g. "serialization.error" becomes
 * "com.zalritro.dv8.core.serialization.error".
 */
public enum ErrorCodeRegistry implements ErrorCode {
    SERIALIZATION_ERROR("serialization.error", "Unable to save json file."),
    
    UNABLE_TO_OPEN_JSON_FILE("unable.open.json.file", "Unable to open json file."),
    
    UNABLE_TO_OPEN_OUTPUT_FILE("unable.open.output.file", "Unable to open matrix file for writing '${file}'"),
    ;
    
    /**
     * PREFIX must stay a compile-time constant, because the enum constructor reads it and Java
     * lets enum constructors use only static fields that are constant variables.
     */
    public static final String PREFIX = "com.zalritro.dv8.core.";
    /**
     * Argument key that fills the ${file} placeholder in a message.
     */
    public static final String FILE_ARG = "file";
    
    private final String code;
    private final String defaultMessage;
    
    private ErrorCodeRegistry(String code, String message) {
        StringBuilder ret = new StringBuilder(PREFIX);
        ret.append(code);
        
        this.code = ret.toString();
        this.defaultMessage = message;
    }

    @Override
    public String getCode() {
        return this.code;
    }
    
    @Override
    public String getCodePrefix() {
        return PREFIX;
    }

    @Override
    public String getDefaultMessage() {
        return this.defaultMessage;
    }
}
