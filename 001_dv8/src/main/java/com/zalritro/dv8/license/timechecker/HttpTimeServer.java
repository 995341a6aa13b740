/*
 * Obtains the current time from an HTTP server. It sends a GET through Unirest and parses the
 * response's Date header as an RFC 1123 timestamp.
 */
package com.zalritro.dv8.license.timechecker;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Objects;

public class HttpTimeServer implements TimeServer {
    /**
     * Converts epoch seconds to milliseconds. The Date header has one-second resolution, so
     * results are always whole seconds.
     */
    public static final int RATIO_TO_SECONDS = 1000;
    private final String name;

    /**
     * Create HTTP server instance
     * @param name server URL
     */
    public HttpTimeServer(final String name) {
        this.name = name;
    }

    @Override
    public long getEpochMilli() throws UnirestException, DateTimeParseException {
        final HttpResponse response = Unirest.get(name).asBinary();
        final String date = response.getHeaders().getFirst("Date");

        if (Objects.nonNull(date)) {

            final OffsetDateTime ts = OffsetDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME);

            return ts.toEpochSecond() * RATIO_TO_SECONDS;
        }

        // Without a Date header the result is 0, the epoch start, which TimeChecker compares like
        // any other time.
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }
}
