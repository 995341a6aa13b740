package com.zalritro.dv8;

import java.io.Serializable;
import java.util.Map;

/**
 * Fatal exception class operating within the DV8 framework. Intended for cases where the program needs to shut
 * down as a result of the fatal exception
 *
 * All exceptions that extend from DeviateFatalException will define, and are defined by,
 * a single error code, which it is recommended to implement using an {@link Enum}
 * type that implements {@link ErrorCode}.
 */
public class DeviateFatalException extends AbstractDeviateException {

	/**
     * Constructs a new instance of DeviateFatalException.
     *
     * @param code
     *            - Error code instance that represents this exception's type
     */
    protected DeviateFatalException(ErrorCode code) {
        // Goes through the parent's (Throwable) null path, so args are empty.
        super( code );
    }

    /**
     * Constructs a new instance of DeviateFatalException.
     *
     * @param code
     *            - Error code instance that represents this exception's type
     * @param cause
     *            - Cause of the exception
     */
    protected DeviateFatalException(ErrorCode code, Throwable cause) {
        // No arguments, so any ${...} placeholders in the template remain as written.
        super( code, cause );
    }

    /**
     * Constructs a new instance of DeviateFatalException.
     *
     * @param code
     *            - Error code instance that represents this exception's type
     * @param args
     *            - Arguments map that contains all the arguments for the exception to construct the final
     *            message.
     */
    protected DeviateFatalException(ErrorCode code, Map<String, ? extends Serializable> args) {
        // No cause; the parent treats null args as empty and copies the rest.
        super( code, args );
    }

    /**
     * Constructs a new instance of DeviateFatalException.
     *
     * @param code
     *            - Error code instance that represents this exception's type
     * @param cause
     *            - Cause of the exception
     * @param args
     *            - Arguments map that contains all the arguments for the exception to construct the final
     *            message.
     */
    protected DeviateFatalException(ErrorCode code, Throwable cause, Map<String, ? extends Serializable> args) {
        // fatal() in DeviateExceptionBuilder binds DeviateFatalException::new to this constructor.
        // LicenseException also ends here.
        super( code, cause, args );
    }

}
