/*
 * Defines the license module's error codes, each pairing a fully qualified code string with an
 * English fallback message and exposing both through the ErrorCode interface used when license
 * exceptions are built.
 */
package com.zalritro.dv8.license;

import com.zalritro.dv8.ErrorCode;

/**
 * Error codes for the license checks. Each code is PREFIX plus the short key, so
 * "license.expired.error" becomes "com.zalritro.dv8.license.license.expired.error".
 */
public enum ErrorCodeRegistry implements ErrorCode {

    /**
     * Each constant's first argument is the short key and the second is its default message.
     */
    LICENSE_EXPIRED("license.expired.error", "License has expired."),
    LICENSE_SERVER_ERROR("license.server.error", "Cannot connect to license server."),
    LICENSE_VERIFICATION_ERROR("license.verification.error", "Cannot verify the license."),
    CLOCK_SERVER_ERROR("clock.server.error", "Cannot connect to clock server."),
    INVALID_LOCAL_CLOCK("invalid.local.clock", "Local and actual clock difference is greater than allowed."),
    LICENSE_CODE_TAMPERED("tampered.license.code", "License checking code is corrupt."),
    UNSUPPORTED_MACHINE("unsupported.machine","This machine type not yet supported."),
    LICENSE_NOT_FOUND("license.not.found", "No valid license can be found."),
    MACHINE_NOT_FOUND("machine.not.found", "Invalid activation code or this machine has not been activated."),
    INVALID_LICENSE_KEY("invalid.license.key", "Invalid license key or activation code."),
    LICENSE_FILE_NOT_BUILT("license.file.not.built","Cannot build license file in local machine."),
    MACHINE_DEACTIVATION_FAILED("machine.deactivation.failed","Deactivation failed."),
    ACTIVATED_MACHINE_LIMIT("activated.machine.limit","This account has reached the maximum number of activated machine.");

    /**
     * This shared namespace is put in front of every short key, and getCodePrefix returns it
     * unchanged so callers can tell these codes apart from other modules' codes.
     */
    public final static String PREFIX = "com.zalritro.dv8.license.";

    private final String code;
    private final String defaultMessage;

    ErrorCodeRegistry(String code, String message) {
        // The prefix is applied once here, so getCode already returns the full string; passing a
        // key that already starts with PREFIX would double the prefix.
        this.code = PREFIX + code;
        this.defaultMessage=message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getCodePrefix() {
        return PREFIX;
    }

    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }
}
