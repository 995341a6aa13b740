package com.zalritro.dv8;

import java.io.Serializable;
import java.util.Map;

/**
 * License exception class for monitoring and reporting about licensing statuses of included DV8 components,
 * plugins, and language bindings.
 */
public class LicenseRestrictionException extends DeviateException {

	/**
	 * Same value as the base class; keep it unchanged so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 10L;

	/**
	 * Constructs a new instance of {@link DeviateException}.
	 *
	 * @param code - Error code instance that represents this exception's type
	 */
	protected LicenseRestrictionException(ErrorCode code) {
		// Not fatal: this extends DeviateException, so catching DeviateFatalException misses it.
		super( code );
	}

	/**
	 * Constructs a new instance of {@link DeviateException}.
	 *
	 * @param code  - Error code instance that represents this exception's type
	 * @param cause - Cause of the exception
	 */
	protected LicenseRestrictionException(ErrorCode code, Throwable cause) {
		super( code, cause );
	}

	/**
	 * Constructs a new instance of {@link DeviateException}.
	 *
	 * @param code - Error code instance that represents this exception's type
	 * @param args - Arguments map that contains all the arguments for the exception to construct the final
	 *             message.
	 */
	protected LicenseRestrictionException(ErrorCode code, Map<String, ? extends Serializable> args) {
		// No cause; the arguments are copied and sorted by the base class.
		super( code, args );
	}

	/**
	 * Constructs a new instance of {@link DeviateException}.
	 *
	 * @param code  - Error code instance that represents this exception's type
	 * @param cause - Cause of the exception
	 * @param args  - Arguments map that contains all the arguments for the exception to construct the final
	 *              message.
	 */
	protected LicenseRestrictionException(ErrorCode code, Throwable cause, Map<String, ? extends Serializable> args) {
		// licenseRestriction() in DeviateExceptionBuilder binds LicenseRestrictionException::new
		// to this constructor.
		super( code, cause, args );
	}
}
