/*
 * Names the output files, column headers, folder names and issue type labels of the anti-pattern
 * reports, each constant carrying its text through getKey.
 */
package com.zalritro.dv8.constant;

import java.util.LinkedHashMap;
import java.util.Map;

public enum ArchIssueKey {
    FILE_STAT_NAME("file-measure-report.csv"),
    SUMMARY_NAME("anti-pattern-summary.csv"),
    CRS_NAME("crossing-index.csv"),
    UIF_NAME("unstable-interface-index.csv"),
    EXCEL_SUMMARY_NAME("anti-pattern-cost.xlsx"),
    CSV_SUMMARY_NAME("anti-pattern-cost.csv"),

    ISSUE_TYPE("Type"),
    PROJECT_TOTAL("Project Total"),
    FILE_COUNT("FileCount"),
    /**
     * The BUG_ constants carry the TargetChange texts, so BUG_COUNT reads as column
     * TargetChangeCount.
     */
    BUG_COUNT("TargetChangeCount"),
    BUG_CHURN("TargetChurn"),
    CHANGE_COUNT("ChangeCount"),
    CHANGE_CHURN("ChangeChurn"),

    PERCENT_FILE_COUNT("%Files"),
    PERCENT_BUG_COUNT("%TargetChanges"),
    PERCENT_BUG_CHURN("%TargetChurn"),
    PERCENT_CHANGE_COUNT("%Changes"),
    PERCENT_CHANGE_CHURN("%ChangeChurn"),

    /**
     * Folder names are lower-case hyphenated forms of the issue type labels below.
     */
    CLIQUE_FOLDER("clique"),
    CROSSING_FOLDER("crossing"),
    MODULARITY_VIOLATION_FOLDER("modularity-violation"),
    UNHEALTHY_INHERITANCE_FOLDER("unhealthy-inheritance"),
    UNSTABLE_INTERFACE_FOLDER("unstable-interface"),
    PACKAGE_CYCLE_FOLDER("package-cycle"),

    CLIQUE("Clique"),
    CROSSING("Crossing"),
    MODULARITY_VIOLATION("ModularityViolation"),
    UNHEALTHY_INHERITANCE("UnhealthyInheritance"),
    UNSTABLE_INTERFACE("UnstableInterface"),
    PACKAGE_CYCLE("PackageCycle"),
    ;

    private final String key;

    ArchIssueKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Builds a new LinkedHashMap on each call, pairing each of the five count and churn columns
     * with its percentage column in insertion order FILE_COUNT, BUG_COUNT, BUG_CHURN,
     * CHANGE_COUNT, CHANGE_CHURN, so iteration order is fixed and changes to the map touch no
     * other caller.
     */
    public static Map<ArchIssueKey, ArchIssueKey> keyMaps() {
        Map<ArchIssueKey, ArchIssueKey> keyMaps = new LinkedHashMap<>();
        keyMaps.put(ArchIssueKey.FILE_COUNT, ArchIssueKey.PERCENT_FILE_COUNT);
        keyMaps.put(ArchIssueKey.BUG_COUNT, ArchIssueKey.PERCENT_BUG_COUNT);
        keyMaps.put(ArchIssueKey.BUG_CHURN, ArchIssueKey.PERCENT_BUG_CHURN);
        keyMaps.put(ArchIssueKey.CHANGE_COUNT, ArchIssueKey.PERCENT_CHANGE_COUNT);
        keyMaps.put(ArchIssueKey.CHANGE_CHURN, ArchIssueKey.PERCENT_CHANGE_CHURN);
        return keyMaps;
    }
}
