/*
 * Declares a time source that reports the current epoch milliseconds and a name, which TimeChecker
 * logs when a query fails.
 */
package com.zalritro.dv8.license.timechecker;

import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;

public interface TimeServer {
    long getEpochMilli() throws IOException, UnirestException;
    String getName();
}
