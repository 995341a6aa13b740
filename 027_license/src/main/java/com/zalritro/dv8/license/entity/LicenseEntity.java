/*
 * Holds a license id and key as JSON, built by the creator from the licenseId and licenseKey
 * properties. LicenseService stores it in the license cache file and reads the key back from there
 * to request validation.
 */
package com.zalritro.dv8.license.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;

public class LicenseEntity {

    private String licenseId;
    private String licenseKey;

    /**
     * Ignored by JSON, so the expiry is never written to the cache file and is null after reading
     * one until a setter fills it.
     */
    @JsonIgnore
    private OffsetDateTime expiry;

    @JsonCreator
    public LicenseEntity(@JsonProperty("licenseId") String licenseId,
                         @JsonProperty("licenseKey") String licenseKey) {
        this.licenseId = licenseId;
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public OffsetDateTime getExpiry() { return expiry; }

    public void setExpiry(OffsetDateTime expiry) { this.expiry = expiry; }
}
