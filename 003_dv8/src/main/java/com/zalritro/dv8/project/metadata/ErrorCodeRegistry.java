/*
 * Enumerates the metadata file I/O failures as ErrorCode constants, each pairing a dotted code
 * under PREFIX with a default message; FILE_ARG and VERSION_ARG name the placeholders that two of
 * the messages contain.
 */
package com.zalritro.dv8.project.metadata;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
	FILE_NOT_FOUND("file.not.found", "Metadata file not found '${file}'."), FILE_READ_ERROR("file.read.error", "Error reading metadata file."), INITIALIZATION_ERROR("initialization.error", "Unable to initialize metadata file I/O services."), INVALID_FILE_FORMAT("invalid.file.format", "Invalid metadata file format."), SERIALIZATION_ERROR(
			"serialization.error", "Unable to save metadata file."), UNABLE_TO_OPEN_OUTPUT_FILE("unable.open.output.file", "Unable to open metadata file for writing '${file}'"), UNSUPPORTED_FILE_VERSION("unsupported.file.version", "Unsupported metadata file version '${version}'.");

	/**
	 * getCodePrefix returns this, so every constant reports the same prefix its code starts with.
	 */
	public final static String PREFIX = "com.zalritro.dv8.project.metadata";
	public final static String FILE_ARG = "file";
	public final static String VERSION_ARG = "version";

	private final String code;
	private final String defaultMessage;

	private ErrorCodeRegistry(final String code, final String message) {
		// Qualifies the short code with the package prefix, e.g. FILE_NOT_FOUND gets
		// com.zalritro.dv8.project.metadata.file.not.found.
		this.code = new StringBuilder().append(PREFIX).append('.').append(code).toString();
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
