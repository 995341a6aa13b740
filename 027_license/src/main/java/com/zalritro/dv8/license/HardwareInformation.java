/*
 * Collects a description of the current machine once, at construction, and keeps it in immutable
 * fields. The constructor joins serial numbers read through OSHI into one string and turns it into
 * a colon-separated hex fingerprint. It also records the OS name, user name, host name and local
 * IP address. The getters only return these stored values, so a new instance is needed to see
 * hardware or network changes.
 */
package com.zalritro.dv8.license;

import com.zalritro.dv8.util.StringFormatUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public final class HardwareInformation {
    private final String fingerprint;
    private final String os;
    private final String name;
    private final String hostname;
    private final String ip;

    public HardwareInformation() {
        String hardwareInformation = collectHardwareInformation();
        this.fingerprint = generateFingerprint(hardwareInformation);
        this.os = SystemUtils.OS_NAME;
        this.name = System.getProperty("user.name");
        this.hostname = SystemUtils.getHostName();

        String ipString;
        try {
            InetAddress address = InetAddress.getLocalHost();
            ipString = address.getHostAddress();
        } catch (UnknownHostException ex) {
            // If the local host cannot be resolved, the IP is left empty instead of failing
            // construction.
            ipString = StringUtils.EMPTY;
        }
        this.ip = ipString;
    }

    @SuppressWarnings("deprecation")
    private String collectHardwareInformation() {
        StringBuilder builder = new StringBuilder();
        final SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        List<HWDiskStore> diskStores = hal.getDiskStores();
        ComputerSystem computerSystem = hal.getComputerSystem();
        // The order is computer serial, baseboard serial, processor ID, then fixed-disk serials in
        // the order OSHI lists them; changing this order or this set changes every fingerprint.
        builder.append(computerSystem.getSerialNumber());
        Baseboard baseboard = computerSystem.getBaseboard();
        builder.append(baseboard.getSerialNumber());
        CentralProcessor processor = hal.getProcessor();
        builder.append(processor.getProcessorIdentifier().getProcessorID());
        diskStores.stream()
                .filter(this::nonRemovableDisk)
                .forEach(disk->builder.append(disk.getSerial()));
        return builder.toString();
    }

    private boolean nonRemovableDisk(HWDiskStore disk){
        // The model is lowercased first, so a model such as "USB Flash Disk" counts as removable
        // and its serial stays out of the fingerprint.
        String model = disk.getModel().toLowerCase();
        return !model.contains("usb") && !model.contains("flash") && !model.contains("external");
    }

    private String generateFingerprint(String hardwareInformation) {
        // The trimmed string is encoded with the platform default charset and each byte becomes
        // one hex entry, so "AB" gives two entries joined by a single colon.
        byte[] bytes = hardwareInformation.trim().getBytes();
        List<String> fingerprintBuilder = new ArrayList<>();
        for (byte b : bytes) {
            fingerprintBuilder.add(StringFormatUtil.byteToHex(b));
        }
        return String.join(":", fingerprintBuilder);
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getOs() {
        return os;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public String getHostname() {
        return hostname;
    }
}
