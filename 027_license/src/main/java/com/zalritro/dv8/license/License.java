/*
 * Holds the process-wide license state and answers whether the license is currently valid. Class
 * initialization starts the TimeChecker and then builds the single instance. Its constructor
 * verifies or auto-activates the license and caches the expiry, and any failure there is thrown
 * from class initialization. After that, isValid checks the clock first, then trusts the cached
 * expiry for up to a day before asking the license server again.
 */
package com.zalritro.dv8.license;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.entity.LicenseTime;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Objects;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class License {

    private static Logger logger = LogManager.getLogger(License.class);
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long A_DAY = 24 * 60 * 60 * 1000;
    private static final License instance;
    private static TimeChecker timeChecker;
    private static StopWatch stopWatch;

    private static OffsetDateTime expiry;
    private static LicenseService licenseService;

    static {
        timeChecker = TimeChecker.getInstance();
        // The checker is launched before the constructor runs, so the clock checks have a running
        // checker by the first isValid call.
        timeChecker.launchChecker();
        instance = new License();
    }

    private License() {

        licenseService = new LicenseService();
        try {
            // Auto-activation is attempted only when the local validity check fails; if both fail,
            // loading the class ends with LICENSE_EXPIRED.
            if (licenseService.isValid(false) || licenseService.autoActivate()) {
                stopWatch = new StopWatch();
                stopWatch.start();
                LicenseTime licenseTime = licenseService.getLicenseTime();
                if (Objects.nonNull(licenseTime)) {
                    expiry = licenseTime.getExpiry();
                }
            } else {
                throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.LICENSE_EXPIRED);
            }
        } catch (UnirestException ex) {
            logger.error("Failed to connect to license server.", ex);
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.LICENSE_SERVER_ERROR);
        }
    }

    public static boolean isValid() {
        if (!timeChecker.isConnectionWorking()) {
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.CLOCK_SERVER_ERROR);
        } else if (!timeChecker.isValidTime()) {
            throw DeviateExceptionBuilder.buildLicense(ErrorCodeRegistry.INVALID_LOCAL_CLOCK);
        } else if (Objects.nonNull(expiry) && stopWatch.getTime() < A_DAY) {
            return expiry.isAfter(OffsetDateTime.now(ZoneOffset.UTC));
        } else {
            try {
                return licenseService.isValid(true);
            } catch (UnirestException ex) {
                // A server connection failure counts as invalid here, unlike in the constructor,
                // where it raises LICENSE_SERVER_ERROR; either way the stopwatch restarts below.
                return false;
            } finally {
                stopWatch.reset();
                stopWatch.start();
            }
        }
    }

}
