package com.zalritro.dv8.project;

import com.zalritro.dv8.ErrorCode;

/**
 * An <code>enum</code> which enumerates project error codes.
 *
 */
public enum ErrorCodeRegistry implements ErrorCode {
    /**
     * The ${file} and ${version} placeholders must match FILE_ARG and VERSION_ARG, the argument
     * names used to fill them.
     */
    FILE_NOT_FOUND("file.not.found", "Project file not found '${file}'."),
    FILE_READ_ERROR("file.read.error", "Error reading project file."),
    INITIALIZATION_ERROR("initialization.error", "Unable to initialize project file I/O services."),
    INVALID_FILE_FORMAT("invalid.file.format", "Invalid project file format."),
    INVALID_PASSWORD("invalid.password", "Invalid password to project file."),
    /**
     * KEY_TYPE_MISMATCH and UNSUPPORTED_KEY_SIZE share one default message; only their codes tell
     * them apart.
     */
    KEY_TYPE_MISMATCH("key.type.mismatch", "Unsupported project encryption algorithm."),
    SERIALIZATION_ERROR("serialization.error", "Unable to save project file."),
    UNABLE_TO_OPEN_OUTPUT_FILE("unable.open.output.file", "Unable to open project file for writing '${file}'."),
    UNSUPPORTED_FILE_VERSION("unsupported.file.version", "Unsupported project file version '${version}'."),
    UNSUPPORTED_KEY_SIZE("unsupported.key.size", "Unsupported project encryption algorithm.");

    /**
     * Argument names for the ${...} placeholders in the default messages above.
     */
    public static final String FILE_ARG = "file";
    public static final String VERSION_ARG = "version";

    /**
     * The error code prefix of this library.
     */
    public final static String PREFIX = "com.zalritro.dv8.project.";

    private final String defaultMessage;
    private final String code;

    /**
     * Create a new {@link ErrorCodeRegistry} enumerated value using the specified
     * error code <code>codePostfix</code> and default message
     * <code>defaultMessage</code>.
     *
     * @param codePostfix the error code, prefixed with {@link #PREFIX}
     * @param defaultMessage the default error message
     */
    ErrorCodeRegistry(final String codePostfix, final String defaultMessage) {
        // Full code is PREFIX plus postfix, e.g. FILE_NOT_FOUND gives
        // com.zalritro.dv8.project.file.not.found.
        this.code = PREFIX + codePostfix;
        this.defaultMessage = defaultMessage;
    }

    /**
     * @return the enumerated error code.
     */
    @Override
    public String getCode() {
        return this.code;
    }

    /**
     * @return error code prefix. This would be the library identifier (class
     *         package).
     */
    @Override
    public String getCodePrefix() {
        return PREFIX;
    }

    /**
     * @return the default error message.
     */
    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }

}
