package com.zalritro.dv8.console.hotspot;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
	UNABLE_TO_OPEN_INPUT_FILE("unable.open.input.file", "Unable to open input file '${file}'."),
	UNABLE_TO_OPEN_OUTPUT_FOLDER("unable.create.output.folder", "Unable to create output folder '${file}'."),
	UNABLE_TO_WRITE_OUTPUT_FILE("unable.write.output.file", "Unable to write output file '${file}'.");

	/**
	 * The error code prefix.
	 */
	public static final String PREFIX = "com.zalritro.dv8.console.hotspot.";

	/**
	 * Argument name that fills the ${file} placeholder in each default message.
	 */
	public static final String FILE_ARG = "file";

	/**
	 * The full error code, including the prefix.
	 */
	private final String code;

	/**
	 * This is the message that will be displayed as the error message.
	 */
	private final String defaultMessage;

	private ErrorCodeRegistry(final String code, final String message) {
		// The stored code carries the prefix, so UNABLE_TO_WRITE_OUTPUT_FILE yields
		// "com.zalritro.dv8.console.hotspot.unable.write.output.file".
		this.code = PREFIX + code;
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
