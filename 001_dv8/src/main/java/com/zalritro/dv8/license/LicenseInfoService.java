/*
 * Declares license operations: a validity check, activation and deactivation by key (both may
 * raise UnirestException), and querying the days left.
 */
package com.zalritro.dv8.license;

import com.mashape.unirest.http.exceptions.UnirestException;

public interface LicenseInfoService {

    boolean isValid();

    void activate(String licenseKey, String product) throws UnirestException;

    void deactivate(String licenseKey) throws UnirestException;

    long leftDays();

    boolean isShowLeftDays(long leftDays);
}
