/*
 * Holds the values a report template is filled with: plain key-to-text substitutions, tables keyed
 * by name as lists of rows, and keyed maps. Every new instance starts with the current date in ISO
 * form under the report date key.
 */
package com.zalritro.dv8.archreport.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArchReport {
    public final static String REPORT_DATE_KEY = "reportdate";

    /**
     * Initialised at declaration so the constructor can store the report date in it.
     */
    private Map<String, String> hashValue = new HashMap<>();
    private Map<String, List<List<String>>> tableValue;
    private Map<String, Map<String, String>> tableHashValue;

    public ArchReport(){
        LocalDate date = LocalDate.now();
        hashValue.put(REPORT_DATE_KEY,  date.format(DateTimeFormatter.ISO_LOCAL_DATE));
        tableValue = new HashMap<>();
        tableHashValue = new HashMap<>();
    }

    /**
     * A later call with the same key, including the report date key, replaces the earlier value.
     */
    public void setHashValue(final String key, final String value){
        this.hashValue.put(key, value);
    }

    public Set<String> getHashValueKeys(){
        // Returns the map's live key-set view, not a copy.
        return hashValue.keySet();
    }

    public String getHashValue(final String key){
        return hashValue.get(key);
    }

    public Set<String> getTableValueKeys() {
        return tableValue.keySet();
    }

    public List<List<String>> getTableValue(final String key){
        // Returns null for an unknown key, and the Word service uses that null to tell table
        // tokens from ordinary text.
        return tableValue.get(key);
    }

    public void setTableValue(final String key, final List<List<String>> value){
        this.tableValue.put(key, value);
    }

    public Map<String, String> getTableHashValue(final String key){
        return tableHashValue.get(key);
    }

    public void setTableHashValue(final String key, final Map<String, String> value){
        this.tableHashValue.put(key, value);
    }
}
