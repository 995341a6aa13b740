package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.List;

/**
 * Specialization of the JSON representation of a cluster component that
 * represents a JSON cluster group.
 */
@JsonTypeName("group")
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "@type"
)
public class JsonClusterGroup extends JsonClusterComponent {
    
    /**
     * Children of the JSON cluster group.
     */
    @JsonProperty("nested")
    @JsonSubTypes({
        // These names must match the "@type" strings the exporter writes, "group" and "item"; an
        // unknown value fails deserialization.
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
     * Gets the children of the cluster group.
     * @return - list of children of the cluster group.
     */
    public List<JsonClusterComponent> getChildren() {
        return children;
    }

    /**
     * Sets the children of the cluster group.
     * @param children - The children of the cluster group.
     */
    public void setChildren(List<JsonClusterComponent> children) {
        this.children = children;
    }
    
    @Override
    public ClusterComponent toClusterComponent() {
        // Conversion recurses depth-first, so the result mirrors the nesting and child order of
        // "nested".
        ClusterGroup grp = new ClusterGroup(this.getName());
        // A group whose "nested" key is absent keeps the initial empty list and converts to an
        // empty group.
        for (JsonClusterComponent child: children) {
            grp.add(child.toClusterComponent());
        }
        return grp;
    }

}
