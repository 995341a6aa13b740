/*
 * Defines the error codes the arch-root console command reports, each pairing a prefixed code with
 * a default message that holds a ${file} or ${folder} placeholder.
 */
package com.zalritro.dv8.console.archroot;

import com.zalritro.dv8.ErrorCode;

/**
 * Each constant's code is stored with PREFIX prepended, so FILE_NOT_FOUND reports
 * "com.zalritro.dv8.console.arch-root.file.not.found".
 */
public enum ErrorCodeRegistry implements ErrorCode {
    FILE_NOT_FOUND("file.not.found", "File not found '${file}'."),
    UNABLE_TO_SAVE_OUTPUT_FILE("unable.save.output.file", "Unable to save output file for writing '${file}'."),
    UNABLE_TO_OPEN_INPUT_FILE("unable.open.input.file", "Unable to opne input file '${file}'"),
    UNABLE_TO_WRITE_OUTPUT("unable.write.output", "Unable to write the output into '${folder}'.");
    public static final String PREFIX = "com.zalritro.dv8.console.arch-root.";
    /**
     * The argument name for the ${folder} placeholder in UNABLE_TO_WRITE_OUTPUT's message;
     * RootCoverCommand passes it with the output path when it builds that error.
     */
    public static final String FOLDER_ARG = "folder";
    private final String code;
    private final String defaultMessage;
    private ErrorCodeRegistry(String code, String message) {
        this.code = PREFIX+code;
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
