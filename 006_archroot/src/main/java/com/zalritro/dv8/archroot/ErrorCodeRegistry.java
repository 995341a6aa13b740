/*
 * Error codes for the archroot package, each pairing a prefixed code with a default message whose
 * ${file} placeholder names the file involved; RootCoverFileService throws them through
 * ArchRootException when a file cannot be found, opened or saved.
 */
package com.zalritro.dv8.archroot;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {
			// Package errors
	FILE_NOT_FOUND("file.not.found", "Cluster file not found '${file}'."),
	UNABLE_TO_SAVE_OUTPUT_FILE("unable.save.output.file", "Unable to save output file for writing '${file}'."),
	UNABLE_TO_OPEN_INPUT_FILE("unable.open.input.file", "Unable to open input file '${file}'."),
	;

	// constants
	public static final String PREFIX = "com.zalritro.dv8.arch-root.";
	
	// attributes
	private final String code;
	private final String defaultMessage;

	/**
	 * Each code gets the package prefix, so FILE_NOT_FOUND's code is
	 * "com.zalritro.dv8.arch-root.file.not.found".
	 */
	private ErrorCodeRegistry(String code, String defaultMessage) {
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
