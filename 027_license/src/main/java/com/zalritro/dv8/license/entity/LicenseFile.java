/*
 * Pairs a license with the machine it was activated on. LicenseService writes this pair as the
 * JSON cache file and reads it back through the creator.
 */
package com.zalritro.dv8.license.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LicenseFile {

    private LicenseEntity license;
    /**
     * A file without a machine entry leaves this null, which LicenseService treats as an invalid
     * license.
     */
    private MachineEntity machine;

    @JsonCreator
    public LicenseFile(@JsonProperty("license") LicenseEntity license,
                       @JsonProperty("machine") MachineEntity machine) {
        this.license = license;
        this.machine = machine;
    }

    public LicenseEntity getLicense() {
        return license;
    }

    public void setLicense(LicenseEntity license) {
        this.license = license;
    }

    public MachineEntity getMachine() {
        return machine;
    }

    public void setMachine(MachineEntity machine) {
        this.machine = machine;
    }
}
