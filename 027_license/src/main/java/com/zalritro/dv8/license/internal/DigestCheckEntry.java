/*
 * Pairs a class with the SHA-256 and SHA-512 digests expected of its class file; the constructor
 * stores the given arrays themselves and each getter returns that same reference, so changing a
 * returned array changes the entry.
 */
package com.zalritro.dv8.license.internal;

/**
 * Expected SHA-256 and SHA-512 digests of a class file.
 */
public class DigestCheckEntry {

    private final Class<?> targetClass;
    private final byte[] expectedSHA256;
    private final byte[] expectedSHA512;

    public DigestCheckEntry(Class<?> targetClass, byte[] expectedSHA256, byte[] expectedSHA512) {
        this.targetClass = targetClass;
        this.expectedSHA256 = expectedSHA256;
        this.expectedSHA512 = expectedSHA512;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public byte[] getExpectedSHA256() {
        return expectedSHA256;
    }

    public byte[] getExpectedSHA512() {
        return expectedSHA512;
    }

}
