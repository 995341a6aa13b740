package com.zalritro.dv8;

public final class ExceptionUtils {

	private ExceptionUtils() {
		//hide
	}

	/**
	 * Never returns normally. It throws the nearest LicenseException in the cause chain, or else
	 * the nearest LicenseRestrictionException, or else err itself.
	 */
	public static void propagateLicenseException(ExceptionInInitializerError err) {
		// Extract the original exception from the cause
		RuntimeException extracted = extractExceptionFrom( LicenseException.class, err.getCause() );
		if (extracted != null) {
			throw extracted;
		}

		extracted = extractExceptionFrom( LicenseRestrictionException.class, err.getCause() );
		if (extracted != null) {
			throw extracted;
		}

		// Fall back to the native Class Initialization exception
		throw err;
	}

    /**
     * Returns the first throwable in the chain that is of targetType, starting with ex itself, or
     * null when the chain ends without one. Recursion depth equals the chain length.
     */
    static <T> T extractExceptionFrom(Class<T> targetType, Throwable ex) {
		if (ex == null) {
			return null;
		}
		if (targetType.isInstance( ex )) {
			return targetType.cast( ex );
		}
		return extractExceptionFrom( targetType, ex.getCause() );
	}

}
