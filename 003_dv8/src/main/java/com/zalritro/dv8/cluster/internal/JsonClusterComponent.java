package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON representation of a cluster component: a group or an item, told apart by "@type".
 */
public abstract class JsonClusterComponent {

    /**
     * Name of the component.
     */
    @JsonProperty("name")
    private String name;

    /**
     * Gets the name of the component.
     * @return - name of the component.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the component.
     * @param name - name of the component.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Converts this JSON component into a cluster component.
     * @return - the cluster component.
     */
    public abstract ClusterComponent toClusterComponent();
}
