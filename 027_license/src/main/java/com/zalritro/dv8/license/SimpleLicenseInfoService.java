/*
 * Wraps license operations behind LicenseInfoService by creating a new LicenseService for each
 * call to activate, deactivate or read the license time, while isValid goes to License.isValid
 * instead. leftDays counts the days between the timestamp and expiry of that time, and
 * isShowLeftDays compares the count with the grace period.
 */
package com.zalritro.dv8.license;

import com.zalritro.dv8.license.entity.LicenseTime;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.time.temporal.ChronoUnit;

/**
 * A basic service that allows to interact with a license and get its
 * information
 */
public class SimpleLicenseInfoService implements LicenseInfoService {

    public static final int GRACE_PERIOD = 30;

    public void activate(String licenseKey, String activationCode) throws UnirestException {
        LicenseService licenseService = new LicenseService();
        licenseService.activate(licenseKey, activationCode);
    }

    public void deactivate(String activationCode) throws UnirestException {
        LicenseService licenseService = new LicenseService();
        licenseService.deactivate(activationCode);
    }

    public long leftDays() {
        LicenseService licenseService = new LicenseService();
        LicenseTime licenseTime = licenseService.getLicenseTime();
        // DAYS.between counts only whole days, so 10 days and 23 hours gives 10, and it turns
        // negative once the expiry is before the timestamp.
        return ChronoUnit.DAYS.between(licenseTime.getTimestamp(), licenseTime.getExpiry());
    }

    public boolean isShowLeftDays(long leftDays) {
        // The bound is inclusive: 30 left days shows the count and 31 does not, while zero or
        // negative counts also show.
        return leftDays <= GRACE_PERIOD;
    }

    public boolean isValid() {
        return License.isValid();
    }
}
