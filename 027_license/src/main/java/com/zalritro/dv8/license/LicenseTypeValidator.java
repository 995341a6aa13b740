package com.zalritro.dv8.license;

/**
 * Static class that verifies the type of license to efficiently unlock
 * services.
 */
public final class LicenseTypeValidator {

    private LicenseTypeValidator() {
    }

    public static boolean valid(String type) {
        // Exact, case-sensitive match; a null type throws NullPointerException.
        return type.equals("standard");
    }
}
