/*
 * Carries the independence level and the number of isolated items as strings, in the same order as
 * the two-element array IndependenceLevelService.compute returns. Values are stored as given, with
 * no parsing or checks.
 */
package com.zalritro.dv8.metrics.model;

public class IndependenceLevelResult {
    private String independenceLevel;
    private String numberOfIsolatedItems;

    public IndependenceLevelResult(String independenceLevel, String numberOfIsolatedItems) {
        this.independenceLevel = independenceLevel;
        this.numberOfIsolatedItems = numberOfIsolatedItems;
    }

    public String getIndependenceLevel() {
        return independenceLevel;
    }

    public void setIndependenceLevel(String independenceLevel) {
        this.independenceLevel = independenceLevel;
    }

    public String getNumberOfIsolatedItems() {
        return numberOfIsolatedItems;
    }

    public void setNumberOfIsolatedItems(String numberOfIsolatedItems) {
        this.numberOfIsolatedItems = numberOfIsolatedItems;
    }

}
