/*
 * Singleton that checks whether the local clock agrees with the time reported by NTP and HTTP
 * servers, and exposes the outcome as flags. launchChecker schedules run on a single-thread
 * executor, starting at once and repeating roughly daily. start does nothing, so no check happens
 * until launchChecker is called. Each run queries servers from the end of the list, removes those
 * that fail, and stops at the first that answers. A gap of an hour or more clears validTime, and
 * nothing sets it back to true.
 */
package com.zalritro.dv8.license;

import com.zalritro.dv8.license.timechecker.HttpTimeServer;
import com.zalritro.dv8.license.timechecker.NtpTimeServer;
import com.zalritro.dv8.license.timechecker.TimeServer;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.SmartLifecycle;

/**
 * Class checks if the local time is almost matches the actual time.
 * It evaluates by polling servers for their time and computing offset from the local time.
 * Servers are provided by Microsoft, Google, NIST and Apple.
 */
public final class TimeChecker implements SmartLifecycle, Runnable {
    private static final Logger logger = LogManager.getLogger(TimeChecker.class);
    /**
     * Default timeout, in milliseconds, applied to the shared NTP client.
     */
    private static final int DEFAULT_NETWORK_TIMEOUT = 500;
    /**
     * Base check period in seconds, matching TimeUnit.SECONDS in launchChecker.
     */
    private static final int MAX_TIME_CHECK_PERIOD = 60*60*24; // 1 day
    /**
     * nextInt subtracts 0 to 119 seconds, so the period falls between 86281 and 86400 seconds.
     */
    private static final int MAX_TIME_CHECK_PERIOD_RANDOM = 2*60; // randomize 2 minutes
    /**
     * Whole hours of difference at or above which the time is marked invalid.
     */
    private static final long MAX_HOURS_DIFFERENCE = 1; // 1 hour difference is fine
    /**
     * Only an initial capacity; the list ends up holding sixteen entries.
     */
    private static final int MAX_SERVER_COUNT = 4*6; // servers for http and ntp
    private static final TimeChecker instance = new TimeChecker();
    private final NTPUDPClient client;
    private final ScheduledExecutorService executor;
    /**
     * Starts true and is only ever set to false, in run.
     */
    private final AtomicBoolean validTime = new AtomicBoolean(true);
    /**
     * Set once any server answers and never cleared.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Server entries in query order. Failing entries are removed permanently, so the list shrinks
     * over the checker's lifetime.
     */
    private final List<TimeServer> timeServers;
    private final Random rand;

    private TimeChecker() {
        this.client = new NTPUDPClient();
        this.client.setDefaultTimeout(DEFAULT_NETWORK_TIMEOUT);
        timeServers = new ArrayList<>(MAX_SERVER_COUNT);

        timeServers.add(new NtpTimeServer("time.google.com", client));
        timeServers.add(new NtpTimeServer("time.windows.com", client));
        timeServers.add(new NtpTimeServer("time.apple.com", client));
        timeServers.add(new NtpTimeServer("time.nist.gov", client));

        timeServers.add(new HttpTimeServer("https://www.google.com"));
        timeServers.add(new HttpTimeServer("https://www.windows.com"));
        timeServers.add(new HttpTimeServer("https://www.apple.com"));
        timeServers.add(new HttpTimeServer("https://www.nist.gov"));

        // Shuffling randomizes the query order. Appending the list to itself gives every server
        // two entries, so a server is tried again after one failure.
        Collections.shuffle(timeServers);
        timeServers.addAll(timeServers);

        executor = Executors.newSingleThreadScheduledExecutor();
        rand = new Random();
    }

    public void launchChecker() {
        // The period is drawn on each call. Another call to launchChecker adds a second schedule
        // to the same executor.
        final int timePeriod = MAX_TIME_CHECK_PERIOD - rand.nextInt(MAX_TIME_CHECK_PERIOD_RANDOM);

        executor.scheduleAtFixedRate(this, 0, timePeriod, TimeUnit.SECONDS);
    }

    public static TimeChecker getInstance() {
        return instance;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public boolean isRunning() {
        // Reports running until stop shuts the executor down, whether or not launchChecker was
        // ever called.
        return !executor.isShutdown();
    }

    public boolean isValidTime() {
        return validTime.get();
    }

    @Override
    public int getPhase() {
        return 0;
    }

    @Override
    public void start() {
        // checks are scheduled only by TimeChecker#launchChecker
    }

    @Override
    public void stop() {
        logger.debug("Shutting down");
        // shutdownNow cancels the periodic schedule and attempts to interrupt a run in progress.
        executor.shutdownNow();
    }

    @Override
    public void stop(final Runnable callback) {
        stop();
        // The callback runs once shutdown has been requested, without waiting for the executor to
        // terminate.
        callback.run();
    }

    @Override
    public synchronized void run() {
        int serverIndex;

        while (!timeServers.isEmpty()) {
            logger.trace("Checking accuracy of local clock");

            // Always takes the last entry, so removing it on failure brings the next candidate to
            // the end.
            serverIndex = timeServers.size() - 1;

            try {

                // Get offset
                final TimeServer server = timeServers.get(serverIndex);
                final Instant expected = Instant.ofEpochMilli(server.getEpochMilli());
                final Instant actual = Instant.now();

                final Duration diff = Duration.between(expected, actual);
                // toHours truncates toward zero. A 90-minute gap in either direction gives 1 and
                // is flagged, while 59 minutes gives 0 and passes.
                final long hours = Math.abs(diff.toHours());

                if (hours >= MAX_HOURS_DIFFERENCE) {
                    validTime.set(false);
                    logger.debug("Local and actual clocks are different by {} hours", hours);
                }

                // Any answer ends the run, whether or not the clock was flagged.
                connected.set(true);
                break;
            } catch (IOException | UnirestException | DateTimeParseException e) {
                // Only these exceptions remove the server. Any other exception escapes run, and
                // under scheduleAtFixedRate that cancels later executions.
                logger.debug("Unable to determine current time against {}", timeServers.get(serverIndex).getName());

                timeServers.remove(serverIndex);
            }
        }
    }

    public boolean isConnectionWorking() {
        // False only when no server has ever answered and every entry has failed and been removed.
        return connected.get() || !timeServers.isEmpty();
    }
}
