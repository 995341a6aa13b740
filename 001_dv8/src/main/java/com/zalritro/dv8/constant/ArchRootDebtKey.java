/*
 * Column labels that put "Norm. Exp." before each of the TargetChangeCount, TargetChurn,
 * ChangeCount and ChangeChurn headers.
 */
package com.zalritro.dv8.constant;

public enum ArchRootDebtKey {
    EXP_BF("Norm. Exp. TargetChangeCount"),
    EXP_BC("Norm. Exp. TargetChurn"),
    EXP_CF("Norm. Exp. ChangeCount"),
    EXP_CC("Norm. Exp. ChangeChurn"),
    ;

    private final String key;

    ArchRootDebtKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
