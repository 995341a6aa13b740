/*
 * Immutable machine record read from JSON with its id and fingerprint.
 */
package com.zalritro.dv8.license.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MachineEntity {

    private final String machineId;
    /**
     * LicenseService compares this with the local hardware fingerprint, and deactivation sends the
     * id.
     */
    private final String fingerPrint;

    @JsonCreator
    public MachineEntity(@JsonProperty("machineId") String id,
                         @JsonProperty("fingerPrint") String fingerPrint) {
        this.machineId = id;
        this.fingerPrint = fingerPrint;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

}
