/*
 * Carries the decoupling-level figures as strings: the level over all files, the level with
 * isolated items left out, the number of isolated items and the number of files. It only stores
 * values; nothing is parsed, checked or derived, and any field can be replaced through its setter.
 */
package com.zalritro.dv8.metrics.model;

public class DecouplingLevelResult {
    private String decouplingLevel;
    private String decouplingLevelExcludeIsolatedItems;
    private String numberOfIsolatedItems;
    private String numberOfFiles;

    /**
     * Arguments come in the order level, level without isolated items, isolated count, file count.
     * The first three match the positions in the array that DecouplingLevelService.compute
     * returns.
     */
    public DecouplingLevelResult(String decouplingLevel, String decouplingLevelExcludeIsolatedItems,
            String numberOfIsolatedItems, String numberOfFiles) {
        this.decouplingLevel = decouplingLevel;
        this.numberOfIsolatedItems = numberOfIsolatedItems;
        this.decouplingLevelExcludeIsolatedItems = decouplingLevelExcludeIsolatedItems;
        this.numberOfFiles = numberOfFiles;
    }

    public String getDecouplingLevel() {
        return decouplingLevel;
    }

    public void setDecouplingLevel(String decouplingLevel) {
        this.decouplingLevel = decouplingLevel;
    }

    public String getNumberOfIsolatedItems() {
        return numberOfIsolatedItems;
    }

    public void setNumberOfIsolatedItems(String numberOfIsolatedItems) {
        this.numberOfIsolatedItems = numberOfIsolatedItems;
    }

    public String getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles(String numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    public String getDecouplingLevelExcludeIsolatedItems() {
        return decouplingLevelExcludeIsolatedItems;
    }

    public void setDecouplingLevelExcludeIsolatedItems(String decouplingLevelExcludeIsolatedItems) {
        this.decouplingLevelExcludeIsolatedItems = decouplingLevelExcludeIsolatedItems;
    }
}
