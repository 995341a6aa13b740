/*
 * Names the per-file change and target-issue lists, two with a .csv extension and five without,
 * each text read through getKey.
 */
package com.zalritro.dv8.constant;

public enum IssueListKey {
    CHANGE_COUNT("all-file-change-count"),
    CHANGE_CHURN("all-file-change-churn"),
    TARGET_ISSUE("target-file-distinct-issue-count"),
    TARGET_CHANGE_COUNT("target-file-target-count"),
    TARGET_CHURN("target-file-target-churn"),
    ISSUE_FILE("target-issue-id-list.csv"),
    CHANGE_COST_FILE("all-file-change-cost.csv"),
    ;

    private final String key;

    IssueListKey(String key) {
        this.key = key;
    }
    public String getKey() {
        return this.key;
    }
}
