/*
 * Defines the error codes for the arch-issue console command. Each constant stores its code with
 * the shared prefix and a default message whose placeholder the exception builder fills from named
 * arguments.
 */
package com.zalritro.dv8.console.archissue;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
    /**
     * ${folder} corresponds to FOLDER_ARG, which ArchIssueCommand passes with the output path.
     */
    UNABLE_TO_WRITE_OUTPUT("unable.write.output", "Unable to write the output into '${folder}'.");

    public static final String PREFIX = "com.zalritro.dv8.console.arch-issue.";
    public static final String FOLDER_ARG = "folder";

    private String code;

    private final String defaultMessage;

    private ErrorCodeRegistry(String code, String message) {
        // Stored codes are fully qualified, e.g.
        // "com.zalritro.dv8.console.arch-issue.unable.write.output".
        this.code = PREFIX + code;
        this.defaultMessage = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getCodePrefix() {
        // Returns the bare prefix, unlike getCode, which includes the per-constant suffix.
        return PREFIX;
    }

    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }

}
