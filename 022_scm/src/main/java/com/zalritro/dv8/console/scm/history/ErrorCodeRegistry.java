/*
 * Lists the failures of the SCM history import commands, each pairing a fully qualified code with
 * a default message. Messages that contain ${file} expect a value supplied under the FILE_ARG key,
 * as the Git commands supply when they build exceptions.
 */
package com.zalritro.dv8.console.scm.history;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
    IMPORT_REPO_ERROR("import.repo.error", "Import codebase '${file}' failed."),
    HISTORY_FILE_NOT_FOUND("file.not.found", "History file '${file}' not found."),
    HISTORY_FILE_READ_ERROR("file.read.error", "Error reading history file."),
    HISTORY_INVALID_FILE_FORMAT("invalid.file.format", "Invalid history file format."),
    INITIALIZATION_ERROR("initialization.error", "Unable to initialize SCM file I/O services."),
    INVALID_MAX_COCHANGE_COUNT("invalid.maxCochangeCount.error", "Invalid maximum cochange count number."),
    ;


    /**
     * getCodePrefix also returns this value, so it matches the start of every code built in the
     * constructor.
     */
    public static final String PREFIX = "com.zalritro.dv8.console.scm.history.";

    /**
     * Argument key that fills the ${file} placeholder in the messages above.
     */
    public static final String FILE_ARG = "file";

    private final String code;
    private final String defaultMessage;

    private ErrorCodeRegistry(String code, String message) {
        // Codes are stored fully qualified, e.g. "file.not.found" becomes
        // "com.zalritro.dv8.console.scm.history.file.not.found".
        this.code = new StringBuilder(PREFIX).append(code).toString();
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
        return defaultMessage;
    }
}
