/*
 * Defines the error codes this SCM module raises, each pairing a prefixed code string with a
 * default message. GitRepository and GitLogParser pass these constants to DeviateExceptionBuilder;
 * for the parse error, GitLogParser also passes a "line" argument whose name matches the ${line}
 * placeholder.
 */
package com.zalritro.dv8.scm;

import com.zalritro.dv8.ErrorCode;

public enum ErrorCodeRegistry implements ErrorCode {

    CHECKOUT_ERROR("checkout.error", "Error checkout to target version."),

    READ_GIT_LOG_ERROR("read.git.log.error", "Error read git log."),
    PARSE_GIT_LOG_ERROR("parse.git.log.error", "Error parse git log at line ${line}.");

    public static final String PREFIX = "com.zalritro.dv8.explorer.archreport.";
    public static final String FILE_ARG = "file";

    private final String code;

    private final String defaultMessage;

    ErrorCodeRegistry(final String code, final String message) {
        // Every code gets PREFIX in front, e.g. "checkout.error" becomes
        // "com.zalritro.dv8.explorer.archreport.checkout.error".
        this.code = new StringBuilder(PREFIX).append(code).toString();
        this.defaultMessage = message;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getCodePrefix() {
        // Returns only the shared prefix, while getCode returns that prefix joined to the
        // constant's own suffix.
        return PREFIX;
    }

    @Override
    public String getDefaultMessage() {
        return defaultMessage;
    }

}
