/*
 * Creates DV8 exceptions in two ways. Static one-shot overloads pick the exception type by method
 * name and take an optional cause and at most one argument pair. A fluent instance from of(code)
 * gathers any number of arguments, a cause and a type, and then build() constructs the exception.
 * Both paths end in the protected constructors, which reject a null code and copy the arguments
 * into a sorted read-only map.
 */
package com.zalritro.dv8;

import com.zalritro.dv8.util.function.TriFunction;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class DeviateExceptionBuilder {

	@SuppressWarnings("squid:S1149")
	public static DeviateException build(ErrorCode code) {
		return new DeviateException( code );
	}

	public static DeviateFatalException buildFatal(ErrorCode code) {
		return new DeviateFatalException( code );
	}

	/**
	 * Returns the fatal supertype because LicenseException extends DeviateFatalException, so
	 * callers needing the license type must test or cast.
	 */
	public static DeviateFatalException buildLicense(ErrorCode code) {
		return new LicenseException( code );
	}

	/**
	 * LicenseRestrictionException extends DeviateException, so it is not fatal and is returned as
	 * the plain type.
	 */
	public static DeviateException buildLicenseRestriction(ErrorCode code) {
		return new LicenseRestrictionException( code );
	}

	public static DeviateException build(ErrorCode code, Throwable cause) {
		return new DeviateException( code, cause );
	}

	public static DeviateFatalException buildFatal(ErrorCode code, Throwable cause) {
		return new DeviateFatalException( code, cause );
	}

	public static DeviateFatalException buildLicense(ErrorCode code, Throwable cause) {
		return new LicenseException( code, cause );
	}

	public static DeviateException buildLicenseRestriction(ErrorCode code, Throwable cause) {
		return new LicenseRestrictionException( code, cause );
	}

	/**
	 * The single pair is wrapped in an immutable one-entry map; a null argKey makes the
	 * constructor's TreeMap copy throw NullPointerException.
	 */
	public static DeviateException build(ErrorCode code, String argKey, Serializable argValue) {
		return new DeviateException( code, Collections.singletonMap( argKey, argValue ) );
	}

	public static DeviateFatalException buildFatal(ErrorCode code, String argKey, Serializable argValue) {
		return new DeviateFatalException( code, Collections.singletonMap( argKey, argValue ) );
	}

	public static DeviateFatalException buildLicense(ErrorCode code, String argKey, Serializable argValue) {
		return new LicenseException( code, Collections.singletonMap( argKey, argValue ) );
	}

	public static DeviateException buildLicenseRestriction(ErrorCode code, String argKey, Serializable argValue) {
		return new LicenseRestrictionException( code, Collections.singletonMap( argKey, argValue ) );
	}

	public static DeviateException build(ErrorCode code, Throwable cause, String argKey, Serializable argValue) {
		return new DeviateException( code, cause, Collections.singletonMap( argKey, argValue ) );
	}

	public static DeviateFatalException buildFatal(ErrorCode code, Throwable cause, String argKey,
			Serializable argValue) {
		return new DeviateFatalException( code, cause, Collections.singletonMap( argKey, argValue ) );
	}

	public static DeviateFatalException buildLicense(ErrorCode code, Throwable cause, String argKey,
			Serializable argValue) {
		return new LicenseException( code, cause, Collections.singletonMap( argKey, argValue ) );
	}

	public static DeviateException buildLicenseRestriction(ErrorCode code, Throwable cause, String argKey,
			Serializable argValue) {
		return new LicenseRestrictionException( code, cause, Collections.singletonMap( argKey, argValue ) );
	}

	/**
	 * The code is not checked here, so a null code only fails when build() runs the constructor.
	 */
	public static DeviateExceptionBuilder of(ErrorCode code) {
		return new DeviateExceptionBuilder( code );
	}

	private final ErrorCode code;

	/**
	 * Sorted by key; putting the same key twice keeps the last value.
	 */
	private final Map<String, Serializable> arguments;

	/**
	 * Stays null unless cause() is called, which gives an exception with no cause.
	 */
	private Throwable cause;

	/**
	 * Chooses the exception type; fatal(), license() and licenseRestriction() each overwrite it,
	 * so the last one called wins.
	 */
	private TriFunction<ErrorCode, Throwable, Map<String, Serializable>, AbstractDeviateException> exceptionFactory;

	private DeviateExceptionBuilder(ErrorCode code) {
		this.code = code;
		this.arguments = new TreeMap<>();
		// By default, let's use the simple DeviateException type
		this.exceptionFactory = DeviateException::new;
	}

	/**
	 * A null key makes TreeMap.put throw NullPointerException here rather than at build time.
	 */
	public DeviateExceptionBuilder arg(String key, Serializable value) {
		this.arguments.put( key, value );
		return this;
	}

	public DeviateExceptionBuilder cause(Throwable ex) {
		this.cause = ex;
		return this;
	}

	public DeviateExceptionBuilder fatal() {
		this.exceptionFactory = DeviateFatalException::new;
		return this;
	}

	public DeviateExceptionBuilder license() {
		this.exceptionFactory = LicenseException::new;
		return this;
	}

	public DeviateExceptionBuilder licenseRestriction() {
		this.exceptionFactory = LicenseRestrictionException::new;
		return this;
	}

	/**
	 * May be called repeatedly; each call yields a new exception holding its own sorted copy of
	 * the arguments, so later arg() calls leave exceptions already built unchanged.
	 */
	public AbstractDeviateException build() {
		return this.exceptionFactory.apply( this.code, this.cause, this.arguments );
	}

}
