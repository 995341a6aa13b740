package com.zalritro.dv8.console.scm.changecost;

import com.zalritro.dv8.ErrorCode;

/**
 * Enumeration holding error codes and their defaults messages for which
 * resource bundle entries have to be provided.
 * 
 *
 */
public enum ErrorCodeRegistry implements ErrorCode {

    /*Set of generic errors (re-)used the change cost command implementations**/

    FILE_READ_ERROR("file.read.error", "Error reading params file '${file}'."),
    /**
     * Messages use a ${file} placeholder, filled from the argument passed under the name "file".
     */
    IMPORT_REPO_ERROR("import.repo.error", "Import codebase '${file}' failed."),
    HISTORY_FILE_NOT_FOUND("file.not.found", "History file '${file}' not found."),
    CHANGECOST_FILE_READ_ERROR("changecost.file.read.error", "Error reading change cost file."),
    LOG_INVALID_FILE_FORMAT("invalid.file.format", "Invalid log file format."),
    INITIALIZATION_ERROR("initialization.error", "Unable to initialize SCM file I/O services.");

    

    /** This entry's code prefix (to be used as the resource bundle key prefix). */
    public static final String PREFIX = "com.zalritro.dv8.console.scm.changecost.";

    /**
     * Matches the literal "file" that the commands pass as the placeholder name.
     */
    public static final String FILE_ARG = "file";
    
    /** This entry's code (to be used as the resource bundle key). */
    private final String code;

    /** This entry's default message (for logging and fallback messages). */
    private final String defaultMessage;

    private ErrorCodeRegistry(final String code, final String message) {
        // The stored key is prefixed, so "import.repo.error" becomes
        // "com.zalritro.dv8.console.scm.changecost.import.repo.error".
        this.code = PREFIX + code;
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
