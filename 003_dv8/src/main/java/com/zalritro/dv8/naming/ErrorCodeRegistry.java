/*
 * Enumerates the naming package's error codes. Each one pairs a fully prefixed code with a default
 * message template.
 */
package com.zalritro.dv8.naming;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
	/**
	 * The ${platform} placeholder is filled from the "platform" argument that
	 * SimplePlatformNamePreProcessor passes when a lookup fails.
	 */
	UNSUPPORTED_CONVERSION_PLATFORM("unsupported.conversion.platform", "Unsupported name processor conversion platform '${platform}'."),
	;

	public static final String PREFIX = "com.zalritro.dv8.naming.";
	public static final String FILE_ARG = "file";
	public static final String VERSION_ARG = "version";
	private final String code;
	private final String defaultMessage;

	private ErrorCodeRegistry(String code, String message) {
		// Full code is PREFIX plus the suffix, e.g.
		// "com.zalritro.dv8.naming.unsupported.conversion.platform".
		this.code = new StringBuilder(PREFIX).append(code).toString();
		this.defaultMessage = message;
	}

	public String getCode() {
		return code;
	}

	public String getCodePrefix() {
		return PREFIX;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

}
