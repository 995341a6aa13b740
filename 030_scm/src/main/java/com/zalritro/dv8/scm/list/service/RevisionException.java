/*
 * Exception for this package's failures. Each constructor hands its ErrorCodeRegistry constant,
 * and the cause where one is given, to DeviateException.
 */
package com.zalritro.dv8.scm.list.service;

import com.zalritro.dv8.DeviateException;

/**
 * An exception carrying an error code from {@link ErrorCodeRegistry}.
 */
public class RevisionException extends DeviateException {

    /**
     * Fixed serial version for Java serialization of this exception.
     */
    private static final long serialVersionUID = 10L;

    public RevisionException(
            final ErrorCodeRegistry registry, final String defaultMessage, final Throwable cause)
    {
        super(registry, cause);
    }

    public RevisionException(final ErrorCodeRegistry registry, final String defaultMessage) {
        super(registry);
    }

    public RevisionException(final ErrorCodeRegistry registry, final Throwable cause) {
        super(registry, cause);
    }

    public RevisionException(final ErrorCodeRegistry registry) {
        super(registry);
    }
}
