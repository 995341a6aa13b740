/*
 * Error codes for the arch-issue service: each code is its short name behind PREFIX, paired with a
 * default message whose ${file} placeholder is filled from the FILE_ARG argument, as
 * ArchIssueOutputService does when a CSV write fails.
 */
package com.zalritro.dv8.archissue.service;

import com.zalritro.dv8.ErrorCode;

/**
 * @see ErrorCode
 *
 */
public enum ErrorCodeRegistry implements ErrorCode {
	
	FILE_WRITE_ERROR("file.write.error", "Error to write file '${file}'.");

	/**
	 * Prepended to every code. For example, FILE_WRITE_ERROR becomes
	 * "com.zalritro.dv8.archreport.file.write.error".
	 */
	public static final String PREFIX = "com.zalritro.dv8.archreport.";
	private final String code;
	private final String defaultMessage;

	public static final String FILE_ARG = "file";

	private ErrorCodeRegistry(final String code, final String message) {
		this.code = PREFIX + code;
		this.defaultMessage = message;
	}

	public String getCode() {
		return this.code;
	}

	public String getCodePrefix() {
		return PREFIX;
	}

	public String getDefaultMessage() {
		return this.defaultMessage;
	}

}
