package com.zalritro.dv8.console.minos;

import com.zalritro.dv8.ErrorCode;

/**
 * Enumeration of all defined error codes.
 *
 */
public enum ErrorCodeRegistry implements ErrorCode {

	INVALID_FILE_FORMAT("invalid.file.format", "Invalid Minos file format.");

	public static final String PREFIX = "com.zalritro.dv8.console.minos.";

	private final String code;
	private final String defaultMessage;

	private ErrorCodeRegistry(String code, String defaultMessage) {
		// The stored code is fully qualified, so "invalid.file.format" becomes
		// "com.zalritro.dv8.console.minos.invalid.file.format".
		this.code = PREFIX + code;
		this.defaultMessage = defaultMessage;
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
