/*
 * Lists the four root history measures, pairing each with a type label and a CSV header fragment.
 * Each fragment starts with a comma, so its two columns can be appended after existing ones.
 */
package com.zalritro.dv8.console.debtexport.root;

import com.zalritro.dv8.console.debtexport.general.ListType;

public enum RootListType implements ListType {
    BF("BUG_FREQUENCY", ",Curr. TargetChangeCount,Norm. TargetChangeCount"),
    BC("BUG_CHURN", ",Curr. TargetChurn,Norm TargetChurn"),
    CF("CHANGE_FREQUENCY", ",Curr. ChangeCount,Norm ChangeCount"),
    CC("CHANGE_CHURN", ",Curr. ChangeChurn,Norm ChangeChurn");

    private String type;
    private String header;

    RootListType(String type, String header) {
        this.type = type;
        this.header = header;
    }

    @Override
    public String getType() { return type; }
    @Override
    public String getHeader() { return header; }

}
