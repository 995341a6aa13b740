package com.zalritro.dv8.license.entity;

import java.time.OffsetDateTime;

/**
 * Represent the timestamp of the current date and expiry date of the license
 */
public class LicenseTime {

    /**
     * leftDays counts days from timestamp to expiry, so both must be non-null there.
     */
    private OffsetDateTime timestamp;
    private OffsetDateTime expiry;

    public LicenseTime(OffsetDateTime timestamp, OffsetDateTime expiry) {
        this.timestamp = timestamp;
        this.expiry = expiry;
    }

    public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    public OffsetDateTime getExpiry() {
        return expiry;
    }
}
