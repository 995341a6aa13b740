/*
 * Enforces licensing on classes annotated Licensed, using AspectJ advice that runs before their
 * constructors and public methods. Each advised call increments a shared counter. Every fifteenth
 * call rehashes the class files listed in LICENSE_DIGEST_CHECKS with SHA-256 and SHA-512 and
 * compares the results with stored digests. Every call then asks License.isValid. A compile-time
 * rule also rejects Service-annotated types that lack Licensed.
 */
package com.zalritro.dv8.license;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.internal.DigestCheckEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.DeclareError;
import org.aspectj.lang.annotation.Pointcut;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.io.DigestInputStream;

@Aspect
public class LicenseEnforcementAspect {

    private static final int BUFFER_SIZE = 1024;
    private static final int LICENSE_CHECK_FREQUENCY = 15;
    private static final DigestCheckEntry[] LICENSE_DIGEST_CHECKS = {};

    private AtomicInteger counter = new AtomicInteger(0);


    /**
     * Weaving fails with this message for any type annotated Service but not Licensed.
     */
    @DeclareError("(@within(Service) && !@within(Licensed))")
    private static final String declareServicesMustBeLicensed = "All services must be licensed.";

    @Pointcut("(@within(Licensed) && preinitialization(new(..)))")
    private final void serviceCreation() {
    }

    @Pointcut("(@within(Licensed) && execution(public * *(..)))")
    private final void serviceInvocation() {
    }

    @Before("(serviceCreation() || serviceInvocation())")
    public void enforceLicense() {
        // For example, the fifteenth advised call gives 15 % 15 == 0, runs the digest pass and
        // resets the counter to 0.
        if (counter.incrementAndGet() % LICENSE_CHECK_FREQUENCY == 0) {
            counter.set(0);
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                Digest digest256 = new SHA256Digest();
                Digest digest512 = new SHA512Digest();
                for (DigestCheckEntry entry : LICENSE_DIGEST_CHECKS) {
                    verifyDigest(entry.getTargetClass(), digest256, buffer, entry.getExpectedSHA256());
                    verifyDigest(entry.getTargetClass(), digest512, buffer, entry.getExpectedSHA512());
                    digest256.reset();
                    digest512.reset();
                }
            } catch (IOException ex) {
                throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.LICENSE_CODE_TAMPERED);
            }
        }

        // This runs on every advised call, not just every fifteenth, so the counter never lets a
        // call skip the clock and expiry checks.
        if (!License.isValid()) {
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.LICENSE_EXPIRED);
        }
    }

    private void verifyDigest(Class<?> target, Digest digest, byte[] buffer, byte[] expected) throws IOException {
        // The class file is loaded by simple name, relative to the target class's own package.
        try (InputStream in = target.getResourceAsStream(target.getSimpleName() + ".class");
             final DigestInputStream dis = new DigestInputStream(in, digest)) {
            int n = 0;
            // Reading to the end of the stream pushes every byte through the digest; the buffer
            // contents are thrown away.
            while (n != -1) {
                n = dis.read(buffer);
            }
        }
        byte[] actual = new byte[digest.getDigestSize()];
        // doFinal writes the 32-byte or 64-byte result and, in BouncyCastle, resets the digest so
        // it can be reused.
        digest.doFinal(actual, 0);
        if (!Arrays.equals(expected, actual)) {
            Logger logger = LogManager.getLogger(LicenseEnforcementAspect.class);
            logger.error("Failed to verify digest for {}", target.getName());
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.LICENSE_CODE_TAMPERED);
        }
    }
}
