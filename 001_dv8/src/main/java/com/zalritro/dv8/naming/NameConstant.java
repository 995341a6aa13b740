package com.zalritro.dv8.naming;

/**
 * The name constant.
 */
public final class NameConstant {

    /**
     * path separator.
     */
    public static final String PATH_SEPARATOR = "/";

    /**
     * not public.
     */
    protected NameConstant() {
    }
}
