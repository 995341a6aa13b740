package com.zalritro.dv8.understand;

import com.zalritro.dv8.ErrorCode;

/**
 * Identifies exceptions that may occur while reading Understand udb files.
 */
public enum ErrorCodeRegistry implements ErrorCode {

	/**
	 * The ${file} placeholder is filled from the argument keyed by FILE_ARG.
	 */
	UNDERSTAND_ERROR("understand.error", "Failed to read udb file '${file}'."),
	UNDERSTAND_FAILED(
			"understand.failed",
			"Failed to read udb file, please check if understand is installed correctly and uperl is available.");

	public static final String PREFIX = "com.zalritro.dv8.understand.";
	public static final String FILE_ARG = "file";

	private final String code;
	private final String defaultMessage;

	ErrorCodeRegistry(String code, String message) {
		// The stored code is PREFIX plus the short code, e.g.
		// "com.zalritro.dv8.understand.understand.error"; getCode returns this full form.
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
