/*
 * Holds summary column headers whose texts match ArchIssueKey's FILE_COUNT, BUG_COUNT, BUG_CHURN,
 * CHANGE_COUNT and CHANGE_CHURN, read through getKey.
 */
package com.zalritro.dv8.constant;

public enum ArchRootSummaryKey {
    /* several accumulative categories */
    SIZE_NAME("FileCount"),
    TOT_BF("TargetChangeCount"),
    TOT_BC("TargetChurn"),
    TOT_CF("ChangeCount"),
    TOT_CC("ChangeChurn"),
    ;

    private final String key;

    ArchRootSummaryKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
