package com.zalritro.dv8;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * Exception class operating within the DV8 framework.
 *
 * All exceptions that extend from DeviateException will define, and are defined by,
 * a single error code, which it is recommended to implement using an {@link Enum}
 * type that implements {@link ErrorCode}.
 */
public class DeviateException extends AbstractDeviateException {

    /**
     * Constructs a new instance of DeviateException.
     *
     * @param code - Error code instance that represents this exception's type
     */
    protected DeviateException(ErrorCode code) {
        // The cast selects the cause overload, because null alone would match both the Throwable
        // and Map constructors.
        super( code, (Throwable) null );
    }

    /**
     * Constructs a new instance of DeviateException.
     *
     * @param code  - Error code instance that represents this exception's type
     * @param cause - Cause of the exception
     */
    protected DeviateException(ErrorCode code, Throwable cause) {
        // Same result as the parent's two-argument form: no arguments, so placeholders stay
        // unresolved.
        super( code, cause, Collections.emptyMap() );
    }

    /**
     * Constructs a new instance of DeviateException.
     *
     * @param code - Error code instance that represents this exception's type
     * @param args - Arguments map that contains all the arguments for the exception to construct the final
     *             message.
     */
    protected DeviateException(ErrorCode code, Map<String, ? extends Serializable> args) {
        // No cause. The parent copies and sorts args, and treats null as empty.
        super( code, null, args );
    }

    /**
     * Constructs a new instance of DeviateException.
     *
     * @param code  - Error code instance that represents this exception's type
     * @param cause - Cause of the exception
     * @param args  - Arguments map that contains all the arguments for the exception to construct the final
     *              message.
     */
    protected DeviateException(ErrorCode code, Throwable cause, Map<String, ? extends Serializable> args) {
        // DeviateExceptionBuilder binds DeviateException::new to this constructor, the only one
        // matching its (code, cause, args) factory shape.
        super( code, cause, args );
    }

}
