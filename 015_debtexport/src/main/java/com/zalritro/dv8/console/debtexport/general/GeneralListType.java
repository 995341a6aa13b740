/*
 * Pairs each measure key (BF, BC, CF, CC) with a long type name and a header string prefixed with
 * a comma, ready to append to a comma-separated header line.
 */
package com.zalritro.dv8.console.debtexport.general;

import com.zalritro.dv8.constant.ArchIssueKey;

public enum GeneralListType {
	BF("BUG_FREQUENCY", ","+ArchIssueKey.BUG_COUNT.getKey()),
	BC("BUG_CHURN", ","+ArchIssueKey.BUG_CHURN.getKey()),
	CF("CHANGE_FREQUENCY", ","+ArchIssueKey.CHANGE_COUNT.getKey()),
	CC("CHANGE_CHURN", ","+ArchIssueKey.CHANGE_CHURN.getKey());

	private String type, header;

	GeneralListType(String type, String header) {
		this.type = type;
		this.header = header;
	}
	
	public String getType(){
		return type;
	}
	
	public String getHeader(){
		return header;
	}
}
