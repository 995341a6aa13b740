package com.zalritro.dv8.console.scm.history.model;

/**
 * Dates of the earliest and latest history entries taken into a history matrix, written as JSON
 * to the paramsOutputFile; each is yyyy-MM-dd, or empty when no entry was taken.
 */
public class HistoryResult {

    private final String start;
    private final String stop;

    public HistoryResult(String start, String stop) {
        this.start = start;
        this.stop = stop;
    }

    public String getStart() {
        return this.start;
    }

    public String getStop() {
        return this.stop;
    }
}
