/*
 * Lists the four history measures, each with a type label and a header fragment that starts with a
 * comma so it can be appended to a comma-separated header line; ArchIssueCostExcel compares
 * listTypes entries against these constant names.
 */
package com.zalritro.dv8.console.debtexport.issue;

import com.zalritro.dv8.console.debtexport.general.ListType;
import com.zalritro.dv8.constant.ArchIssueKey;

public enum IssueListType implements ListType {

	BF("BUG_FREQUENCY", "," + ArchIssueKey.BUG_COUNT.getKey()),
	BC("BUG_CHURN", "," + ArchIssueKey.BUG_CHURN.getKey()),
	CF("CHANGE_FREQUENCY", "," + ArchIssueKey.CHANGE_COUNT.getKey()),
	CC("CHANGE_CHURN", "," + ArchIssueKey.CHANGE_CHURN.getKey());

	private String type;
	private String header;

	IssueListType(String type, String header) {
		this.type = type;
		this.header = header;
	}
	
	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getHeader() {
		return header;
	}

}
