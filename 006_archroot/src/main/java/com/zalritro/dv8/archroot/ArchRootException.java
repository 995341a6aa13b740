/*
 * Exception thrown by RootCoverFileService when a file cannot be read or written, carrying one
 * ErrorCodeRegistry code and, optionally, the underlying cause up to DeviateException.
 */
package com.zalritro.dv8.archroot;

import com.zalritro.dv8.DeviateException;

public class ArchRootException extends DeviateException {
	private static final long serialVersionUID = 11L;

	public ArchRootException(ErrorCodeRegistry errorCode, String debugMessage, Throwable cause) {
		super(errorCode, cause);
	}

	public ArchRootException(ErrorCodeRegistry errorCode, String debugMessage) {
		super(errorCode);
	}

	public ArchRootException(ErrorCodeRegistry errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public ArchRootException(ErrorCodeRegistry errorCode) {
		super(errorCode);
	}
}
