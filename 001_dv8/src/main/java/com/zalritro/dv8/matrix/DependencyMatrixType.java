package com.zalritro.dv8.matrix;

/**
 * This enum contains different types of dependency matrix files.
 *
 */
public enum DependencyMatrixType {
    DSM("DV8 Matrix File (*.dv8-dsm)", "dv8-dsm"),
    JSON("JSON Matrix File (*.json)", "json"),
    XML("XML Matrix File (*.xml)", "xml"),
    /**
     * Shares the "xml" extension with XML, so the extension alone cannot tell these two apart.
     * Only the description is unique.
     */
    CYTOSCAPE("Cytoscape File (*.xml)", "xml"),
    MINOS("Minos Matrix File (*.dsm)", "dsm"),
    UNDERSTAND("Understand Project File (*.udb)", "udb");

    private final String description;
    private final String extensionName;

    private DependencyMatrixType(String desc, String extensionName) {
        this.description = desc;
        this.extensionName = extensionName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getExtensionName() {
        return extensionName;
    }

    /**
     * Resolves a dependency matrix type from the description.
     * @param label the description
     * @return the corresponding type.
     */
    public static DependencyMatrixType fromDescription(String label) {
        for (DependencyMatrixType type : values()) {
            if (type.getDescription().equals(label)) {
                return type;
            }
        }
        // Reached for any unmatched label, including null, since equals(null) is false. No message
        // is given.
        throw new java.lang.IllegalArgumentException();
    }

}
