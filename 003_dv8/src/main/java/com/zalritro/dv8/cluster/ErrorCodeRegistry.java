package com.zalritro.dv8.cluster;

import com.zalritro.dv8.ErrorCode;

/**
 * An enum that represents Issue Identifiers that show up in the code. These
 * translate to keys in the message bundle.
 */
public enum ErrorCodeRegistry implements ErrorCode {
	/**
	 * Each code is stored with PREFIX in front, so FILE_NOT_FOUND resolves to the bundle key
	 * "com.zalritro.dv8.cluster.file.not.found". The ${file} and ${version} placeholders are filled
	 * from arguments named FILE_ARG and VERSION_ARG.
	 */
	FILE_NOT_FOUND("file.not.found", "Cluster file not found '${file}'."),
    FILE_READ_ERROR("file.read.error", "Error reading cluster file."),
    INITIALIZATION_ERROR("initialization.error", "Unable to initialize cluster file I/O services."),
    INVALID_FILE_FORMAT("invalid.file.format", "Invalid cluster file format."),
    SERIALIZATION_ERROR("serialization.error", "Unable to save cluster file."),
    UNABLE_TO_OPEN_OUTPUT_FILE("unable.open.output.file", "Unable to open cluster file for writing '${file}'."),
    UNSUPPORTED_FILE_VERSION("unsupported.file.version", "Unsupported cluster file version '${version}'.");

    public final static String PREFIX = "com.zalritro.dv8.cluster.";
    /**
     * Argument names passed with a code must match these placeholder names exactly.
     */
    public  final static String FILE_ARG = "file";
    public final static String VERSION_ARG = "version";

    private final String code;
    private final String defaultMessage;

    private ErrorCodeRegistry(String code, String msg) {
        this.code = PREFIX + code;
        this.defaultMessage = msg;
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
