/*
 * Names the hotspot output folders and files and the column headers of their tables, each text
 * read through getKey.
 */
package com.zalritro.dv8.constant;

import java.util.LinkedHashMap;
import java.util.Map;

public enum HotspotKey {
    /**
     * SEED_ constants name seed-hotspot outputs and CHANGE_ constants active-hotspot outputs, each
     * ROI table in both xlsx and csv form.
     */
    SEED_HOTSPOT_FOLDER("seed-hotspot"),
    SEED_HOTSPOT_INDEX("seed-hotspot-index.csv"),
    SEED_HOTSPOT_ROI("seed-hotspot-roi.xlsx"),
    SEED_HOTSPOT_ROI_CSV("seed-hotspot-roi.csv"),
    SEED_HOTSPOT_ROI_SUMMARY("seed-hotspot-roi-summary.csv"),
    CHANGE_HOTSPOT_FOLDER("active-hotspot"),
    CHANGE_HOTSPOT_ROI("active-hotspot-roi.xlsx"),
    CHANGE_HOTSPOT_ROI_CSV("active-hotspot-roi.csv"),
    CHANGE_HOTSPOT_ROI_SUMMARY_CSV("active-hotspot-roi-summary.csv"),
    CHANGE_HOTSPOT_INDEX("active-hotspot-index.csv"),

    SEED_GROUP_FOLDER("seed-group"),
    ID("Id"),
    FILE_COUNT("FileCount"),
    TARGET_SUBSET("%TargetSubset"),
    COVER_UP_TO("%CoverUpto"),
    TARGET_CHANGES("TargetChangeCount"),
    TARGET_CHURN("TargetChurn"),
    CHANGES("ChangeCount"),
    CHANGE_CHURN("ChangeChurn"),

    /**
     * FILE_PERCENT shares the text %Files with ArchIssueKey.PERCENT_FILE_COUNT.
     */
    FILE_PERCENT("%Files"),
    TARGET_CHANGES_PERCENT("%TargetChanges"),
    TARGET_CHURN_PERCENT("%TargetChurn"),
    CHANGES_PERCENT("%Changes"),
    CHANGE_CHURN_PERCENT("%ChangeChurn"),
    ;
    private final String key;

    private HotspotKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Returns a new LinkedHashMap each call, pairing the four change and churn columns with their
     * percentage columns in fixed order; FILE_COUNT and FILE_PERCENT are not paired here.
     */
    public static Map<HotspotKey, HotspotKey> keyMaps() {
        Map<HotspotKey, HotspotKey> keyMaps = new LinkedHashMap<>();
        keyMaps.put(TARGET_CHANGES, TARGET_CHANGES_PERCENT);
        keyMaps.put(TARGET_CHURN, TARGET_CHURN_PERCENT);
        keyMaps.put(CHANGES, CHANGES_PERCENT);
        keyMaps.put(CHANGE_CHURN, CHANGE_CHURN_PERCENT);
        return keyMaps;
    }
}
