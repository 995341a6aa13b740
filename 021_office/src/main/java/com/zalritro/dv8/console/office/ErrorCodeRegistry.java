/*
 * Defines the office console module's error codes, each pairing a prefixed code with a default
 * message whose ${file} placeholder is filled when an exception is built.
 */
package com.zalritro.dv8.console.office;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
	UNABLE_TO_OPEN_OUTPUT_FILE("unable.open.output.file", "Unable to open the output '${file}'.");
	/**
	 * The lone semicolon ends the constant list so the fields and constructor can follow.
	 */
	;

	public static final String PREFIX = "com.zalritro.dv8.console.office.";
	private final String code;
	private final String defaultMessage;

	ErrorCodeRegistry(String code, String message) {
		// Stored code carries the package prefix, giving
		// "com.zalritro.dv8.console.office.unable.open.output.file"; getCodePrefix returns only the
		// prefix.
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
