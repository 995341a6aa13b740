package com.zalritro.dv8;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.apache.commons.text.StrSubstitutor;

/**
 * Common base for all DV8 framework exception types. Instances of this class may not be instantiated
 * directly.
 */
public class AbstractDeviateException extends RuntimeException {

	/**
	 * Keep this value unchanged: altering it makes previously serialized instances fail to
	 * deserialize. LicenseException and LicenseRestrictionException declare the same value.
	 */
	private static final long serialVersionUID = 10L;

	/**
	 * The bundle key is this prefix followed by the error code's toString(). For an enum constant
	 * that keeps the default toString, a constant named X gives "errors.X".
	 */
	private static final String RESOURCE_MESSAGE_PREFIX = "errors.";

	/**
	 * Error code instance that represents this exception's type.
	 */
	private final ErrorCode errorCode;

	/**
	 * Arguments map that contains all the arguments for the exception to construct the final message.
	 */
	private final Map<String, ? extends Serializable> arguments;

	/**
	 * Constructs a new instance of AbstractDeviateException.
	 *
	 * @param code - Error code instance that represents this exception's type
	 */
	protected AbstractDeviateException(ErrorCode code) {
		// The cast picks the Throwable overload; a bare null would be ambiguous between the
		// Throwable and Map constructors.
		this(code, (Throwable) null);
	}

	/**
	 * Constructs a new instance of AbstractDeviateException.
	 *
	 * @param code  - Error code instance that represents this exception's type
	 * @param cause - Cause of the exception
	 */
	protected AbstractDeviateException(ErrorCode code, Throwable cause) {
		this(code, cause, Collections.emptyMap());
	}

	/**
	 * Constructs a new instance of AbstractDeviateException.
	 *
	 * @param code - Error code instance that represents this exception's type
	 * @param args - Arguments map that contains all the arguments for the exception to construct the final
	 *             message.
	 */
	protected AbstractDeviateException(ErrorCode code, Map<String, ? extends Serializable> args) {
		this(code, null, args);
	}

	/**
	 * Constructs a new instance of AbstractDeviateException.
	 *
	 * @param code  - Error code instance that represents this exception's type
	 * @param cause - Cause of the exception
	 * @param args  - Arguments map that contains all the arguments for the exception to construct the final
	 *              message.
	 */
	protected AbstractDeviateException(ErrorCode code, Throwable cause, Map<String, ? extends Serializable> args) {
		// When a cause is given, RuntimeException stores the cause's toString() as the plain
		// detail message, so getMessage() does not return the interpolated template.
		super(cause);
		// A null code is rejected with NullPointerException. The check comes after super(...)
		// because the super call must come first.
		Objects.requireNonNull( code );
		this.errorCode = code;
		// A null map becomes empty. Otherwise the map is copied into a TreeMap, so keys are sorted
		// and later changes to the caller's map do not show here. A null key throws
		// NullPointerException during the copy.
		this.arguments = ( args == null ) ? Collections.emptyMap() :
				Collections.unmodifiableMap( new TreeMap<>( args ) );

	}

	/**
	 * Returns the underlying error code that is the exception's type.
	 *
	 * @return Error code
	 */
	public final ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns the default message to display to the user. This message should not be used for troubleshooting
	 * purposes, even though it is built from a template and arguments that are typically not hidden from the
	 * user. The object's error code string representation should be used instead when troubleshooting.
	 *
	 * @return Message template, or <code>null</code> if a default message doesn't exist. Most
	 * frameworks/libraries require the presence of this template interpolated with
	 * <code>args</code> to produce a messages.
	 */
	public final String getDefaultMessage() {
		// May be null when the code has no default template.
		return errorCode.getDefaultMessage();
	}

	/**
	 * Returns the arguments to the exception.
	 *
	 * @return Immutable map of arguments that specialize the exception.
	 */
	public final Map<String, ? extends Serializable> getArguments() {
		return this.arguments;
	}

	/**
     * Returns this exception as a localized message. This message is constructed by merging the default message for the
     * exception and the arguments provided for the exception instance.
     */
	@Override
	public String getLocalizedMessage() {
		// Grab exception default message for this exeption type.
		String messageFormat = getDefaultMessage();

		// Interpolate the message template using the supplied parameters.
		StrSubstitutor substitutor = new StrSubstitutor(getArguments());
		// Each ${key} in the template is replaced by its argument, and unknown keys stay as
		// written. For example, "File ${name} missing" with name=a.txt gives "File a.txt missing".
		// A null template yields null. Throwable.toString() shows this result.
		return substitutor.replace(messageFormat);
	}

	/**
     * Returns this exception as a localized message using the given {@link ResourceBundle} to find a template for the
     * message, if any. The message is constructed by merging the exception's message template and the exception's
     * arguments, then resolved against an optional resource bundle.
     */
    public String getLocalizedMessage(ResourceBundle resources) {
        // Grab properties key for this exception
        String resourceKey = RESOURCE_MESSAGE_PREFIX + getErrorCode();
        // Compile message template for the exception, using exception's defined message, if any
        String messageFormat = getDefaultMessage();
        // Do we have an override of message available in the Resource Bundle of the application?
        if (resources.containsKey( resourceKey )) {
            // Yes, override the template message
            messageFormat = resources.getString( resourceKey );
        }

        // Interpolate message template using supplied params map
        StrSubstitutor substitutor = new StrSubstitutor( getArguments() );
        // A bundle entry under "errors." plus the code takes precedence over the default template,
        // and both are filled with the same arguments. A null bundle throws NullPointerException.
        return substitutor.replace( messageFormat );
    }
}
