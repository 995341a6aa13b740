/*
 * Lists the error codes this console module raises, each pairing a fully qualified code with a
 * default message; ArchReportCommand uses FILE_READ_ERROR when the params file cannot be read. The
 * ${command} and ${file} placeholders in two of the messages are not filled in by this enum.
 */
package com.zalritro.dv8.console.archreport;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
    OUTPUT_LOG_ERROR("output.log.error", "Error output running log."),
    FILE_READ_ERROR("file.read.error", "Error reading params file."),
    INVALID_COMMAND("invalid.command", "Invalid command '${command}'."),
    INVALID_SCM_FILE("invalid.scm.file", "Invalid scm.file value."),
    INVALID_SOURCE_TYPE("invalid.source.type", "Invalid sourceType value."),
    INVALID_DSM_FILE("invalid.dependency.file", "Invalid dependency file."),
    INVALID_REVISION_HISTORY_TYPE("invalid.revision.history.type", "Invalid revision history type."),
    INVALID_CONFIG_FILE("invalid.config.file", "Invalid extended config file."),
    FILE_WRITE_ERROR("file.write.error", "Error writing to file '${file}'.");

    /**
     * Ends with a dot so that the prefix and the short code join into one dotted name.
     */
    public static final String PREFIX = "com.zalritro.dv8.console.archreport.";
    private final String code;
    private final String defaultMessage;

    ErrorCodeRegistry(String code, String defaultMessage) {
        // The stored code is fully qualified, so FILE_READ_ERROR gives
        // "com.zalritro.dv8.console.archreport.file.read.error", while getCodePrefix returns the
        // prefix alone.
        this.code = PREFIX + code;
        this.defaultMessage = defaultMessage;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns only the shared prefix, so every constant gives the same value.
     */
    public String getCodePrefix() {
        return PREFIX;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }
}
