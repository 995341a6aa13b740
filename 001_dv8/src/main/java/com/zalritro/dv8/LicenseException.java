package com.zalritro.dv8;

import java.io.Serializable;
import java.util.Map;

/**
 * License exception class for monitoring and reporting about the licensing statuses in the DV8 framework.
 * Intended for cases where programs need to terminate due to license issues.
 */
public class LicenseException extends DeviateFatalException {

	/**
	 * Same value as the base class; keep it unchanged so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 10L;

	/**
	 * Constructs a new instance of {@link DeviateFatalException}.
	 *
	 * @param code - Error code instance that represents this exception's type
	 */
	protected LicenseException(ErrorCode code) {
		// A fatal subtype. ExceptionUtils unwraps it from an ExceptionInInitializerError before
		// checking for LicenseRestrictionException.
		super( code );
	}

	/**
	 * Constructs a new instance of {@link DeviateFatalException}.
	 *
	 * @param code  - Error code instance that represents this exception's type
	 * @param cause - Cause of the exception
	 */
	protected LicenseException(ErrorCode code, Throwable cause) {
		super( code, cause );
	}

	/**
	 * Constructs a new instance of {@link DeviateFatalException}.
	 *
	 * @param code - Error code instance that represents this exception's type
	 * @param args - Arguments map that contains all the arguments for the exception to construct the final
	 *             message.
	 */
	protected LicenseException(ErrorCode code, Map<String, ? extends Serializable> args) {
		// No cause; the arguments are copied and sorted by the base class.
		super( code, args );
	}

	/**
	 * Constructs a new instance of {@link DeviateFatalException}.
	 *
	 * @param code  - Error code instance that represents this exception's type
	 * @param cause - Cause of the exception
	 * @param args  - Arguments map that contains all the arguments for the exception to construct the final
	 *              message.
	 */
	protected LicenseException(ErrorCode code, Throwable cause, Map<String, ? extends Serializable> args) {
		// license() in DeviateExceptionBuilder binds LicenseException::new to this constructor.
		super( code, cause, args );
	}

}
