/*
 * Holds the change-cost CSV header names and finds their column positions.
 */
package com.zalritro.dv8.constant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChangeCostFieldName {
    public static final String FILE_NAME = "FileName";
    public static final String CHURN = "Churn";
    public static final String ISSUE_ID = "IssueId";
    public static final String COMMIT_ID = "CommitId";

    protected ChangeCostFieldName() {}

    /**
     * Each value comes from List.indexOf, the first matching position or -1 if absent; headers
     * [CommitId, FileName, Churn] give FileName 1, Churn 2, CommitId 0, IssueId -1.
     */
    public static Map<String, Integer> getHeaderIndexMap(List<String> headers) {
        Map<String, Integer> headerMap = new HashMap<>();
        headerMap.put(FILE_NAME, headers.indexOf(FILE_NAME));
        headerMap.put(CHURN, headers.indexOf(CHURN));
        headerMap.put(ISSUE_ID, headers.indexOf(ISSUE_ID));
        headerMap.put(COMMIT_ID, headers.indexOf(COMMIT_ID));
        return headerMap;
    }
}
