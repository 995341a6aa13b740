/*
 * Names the four history measures used for ROI export, one per measure key, each with a type
 * string and a header fragment.
 */
package com.zalritro.dv8.console.debtexport.roi;

import com.zalritro.dv8.console.debtexport.general.ListType;

public enum RoiListType implements ListType {
    /**
     * Each header begins with a comma and names the current and the normalized column.
     */
    BF("BUG_FREQUENCY", ",Curr. TargetChangeCount,Norm. TargetChangeCount"),
    BC("BUG_CHURN", ",Curr. TargetChurn,Norm TargetChurn"),
    CF("CHANGE_FREQUENCY", ",Curr. ChangeCount,Norm ChangeCount"),
    CC("CHANGE_CHURN", ",Curr. ChangeChurn,Norm ChangeChurn"),
    ;

    private String type;
    private String header;

    RoiListType(String type, String header) {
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
