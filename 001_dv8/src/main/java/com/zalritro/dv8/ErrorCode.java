package com.zalritro.dv8;

import java.io.Serializable;

/**
 * Common interface for all output codes of {@link AbstractDeviateException}.
 */
public interface ErrorCode extends Serializable {

	/**
	 * Returns the code (unique identifier of the exception) part of the error code. All implementations of
	 * {@link AbstractDeviateException} should have a unique code
	 * identifier.
	 *
	 * @return Code string representation
	 */
	String getCode();

	/**
	 * Returns the prefix part of the error code. The {@link AbstractDeviateException} type system can be used
	 * to group all of its subclasses into a single prefix for a logical separation of concerns. For example, one
	 * may choose to use a prefix for all DAO-related exceptions, or for all presentation layer exceptions, with
	 * the goal of controlling the types of exception being grouped in the same output log at a high level. Or
	 * perhaps it should be used as an identifier of the type of application that originates the exceptions. This
	 * use of the prefix part is not a technical requirement; it is provided as a possible extension point for the
	 * implementation of error code classes.
	 *
	 * @return Prefix string representation
	 */
	String getCodePrefix();

	/**
	 * Returns the default message to display to the user. This message should not be
	 * used for troubleshooting purposes, even though it is built from a
	 * template and arguments that are typically not hidden from the user. The
	 * object's error code string representation should be used instead
	 * when troubleshooting.
	 *
	 * @return Message template, or <code>null</code> if a default message
	 * doesn't exist. Most frameworks/libraries require the presence of this
	 * template interpolated with <code>args</code> to produce a messages.
	 */
	String getDefaultMessage();

}
