/*
 * Lists the clustering file formats, each pairing a file-chooser description with its extension
 * name.
 */
package com.zalritro.dv8.cluster;

public enum ClusteringFileType {

    CLSX("DV8 Clustering File (*.dv8-clsx)", "dv8-clsx"),
    JSON("JSON Clustering File (*.json)", "json"),
    XML("XML Clustering File (*.xml)", "xml");

    private final String description;
    private final String extensionName;

    ClusteringFileType(String label, String extName) {

        this.description = label;
        this.extensionName = extName;
    }

    public String getDescription() {

        return description;
    }

    public String getExtensionName() {

        return extensionName;
    }

    /**
     * Matches descriptions exactly, so "JSON Clustering File (*.json)" gives JSON; any other
     * string, null included, throws IllegalArgumentException.
     */
    public static ClusteringFileType fromDescription(String value) {

        for (ClusteringFileType type : values()) {
            if (type.getDescription().equals(value))
                return type;
        }
        throw new IllegalArgumentException();
    }
}
