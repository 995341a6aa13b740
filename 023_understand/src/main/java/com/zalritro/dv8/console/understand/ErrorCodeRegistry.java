/*
 * Defines the error codes for the console module's file input and output. Each code pairs a
 * prefixed identifier with a default message template. FILE_ARG names the argument that fills the
 * template's ${file} placeholder, which the metric command supplies along with the CSV path when
 * it builds an exception.
 */
package com.zalritro.dv8.console.understand;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
	/**
	 * Both constants use the same placeholder, so callers pass one argument key for read and write
	 * failures alike.
	 */
	FILE_READ_ERROR("file.read.error", "Error reading file '${" + ErrorCodeRegistry.FILE_ARG + "}'."),
	FILE_WRITE_ERROR("file.write.error", "Error writing file '${" + ErrorCodeRegistry.FILE_ARG + "}'.");

	public static final String PREFIX = "com.zalritro.dv8.console.";
	public static final String FILE_ARG = "file";

	private final String code;
	private final String defaultMessage;

	private ErrorCodeRegistry(final String code, final String defaultMessage) {
		// Stored codes are fully qualified, e.g. "file.read.error" becomes
		// "com.zalritro.dv8.console.file.read.error".
		this.code = ErrorCodeRegistry.PREFIX + code;
		this.defaultMessage = defaultMessage;
	}

	@Override
	public String getCode() {
		return this.code;
	}

	@Override
	public String getCodePrefix() {
		return ErrorCodeRegistry.PREFIX;
	}

	@Override
	public String getDefaultMessage() {
		return this.defaultMessage;
	}
}
