package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.cluster.Clustering;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON representation of a clustering.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonClustering {
    
    /**
     * The schema version of this JSON clustering.
     */
    @JsonProperty("@schemaVersion")
    private String schemaVersion;
    
    /**
     * The top-level components of the JSON clustering.
     */
    @JsonProperty("structure")
    @JsonSubTypes({
        // Same subtype names as in JsonClusterGroup; both lists must stay in step with the
        // exporter's "@type" values. Unknown keys at this top level are skipped by ignoreUnknown,
        // which does not extend to the component classes.
        @JsonSubTypes.Type(name = "group", value = JsonClusterGroup.class),
        @JsonSubTypes.Type(name = "item", value = JsonClusterItem.class)
    })
    @JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME, 
        include = JsonTypeInfo.As.PROPERTY,
        property = "@type"
    )
    protected List<JsonClusterComponent> children = new ArrayList<>();
    
    /**
     * The name of the JSON clustering.
     */
    @JsonProperty
    protected String name;
    
    /**
     * The extensive description of the clustering.
     */
    @JsonProperty("desc")
    protected String description;

    /**
     * Gets the schema version of this JSON clustering.
     * @return - schema version of this JSON clustering.
     */
    public String getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * Sets the schema version of this JSON clustering.
     * @param schemaVersion - The schema version.
     */
    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * Retrieve the children of this clustering.
     *
     * @return the children of the cluster
     */
    public List<JsonClusterComponent> getChildren() {
        return children;
    }

    /**
     * Sets the children of this clustering.
     *
     * @param children - The top-level components of the clustering.
     */
    public void setChildren(List<JsonClusterComponent> children) {
        this.children = children;
    }

    /**
     * Gets the name of this JSON clustering.
     * @return - the name of this JSON clustering.
     */
    public String getName() {
        // Read from the "name" key the exporter writes; absent means null.
        return this.name;
    }

    /**
     * Sets the name of this JSON clustering.
     *
     * @param name - The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the description of the JSON clustering.
     * @return - description of the JSON clustering.
     */
    public String getDescription() {
        // The exporter writes no "desc" key, so this stays null for files it produced.
        return this.description;
    }

    /**
     * Sets the description of the JSON clustering.
     *
     * @param description - The description of the JSON clustering.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Converts this JSON clustering to an ordinary Clustering object.
     * @return - The ordinary Clustering object.
     */
    public Clustering toClustering() {
        // Only name and children are carried over; schemaVersion and description are read from the
        // file but not copied into the result.
        Clustering root = new Clustering();
        root.setName(this.name);
        // A document without "structure" keeps the initial empty list and yields a clustering with
        // no components.
        for (JsonClusterComponent child: children) {
            root.add(child.toClusterComponent());
        }
        return root;
    }
    
}
