/*
 * Obtains the current time from an NTP host through the NTPUDPClient passed in, resolving the host
 * name on every call.
 */
package com.zalritro.dv8.license.timechecker;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

public class NtpTimeServer implements TimeServer {

    private final String name;
    private final NTPUDPClient client;

    /**
     * Create NTP server instance
     * @param name server host name
     * @param client NTP client connection
     */
    public NtpTimeServer(final String name, final NTPUDPClient client) {
        this.name = name;
        this.client = client;
    }

    @Override
    public long getEpochMilli() throws IOException {

        // A failed lookup raises UnknownHostException, an IOException, which TimeChecker treats as
        // a failed server.
        final InetAddress addr = InetAddress.getByName(name);
        final TimeInfo info = client.getTime(addr);
        final NtpV3Packet message = info.getMessage();

        // Uses the server's transmit timestamp in milliseconds, with no correction for network
        // delay.
        return message.getTransmitTimeStamp().getTime();
    }

    @Override
    public String getName() {
        return name;
    }
}
