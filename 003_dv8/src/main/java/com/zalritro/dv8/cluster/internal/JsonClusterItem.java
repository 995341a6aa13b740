package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterItem;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Specialization of the JSON representation of a cluster component that
 * represents a JSON cluster item.
 */
@JsonTypeName("item")
public class JsonClusterItem extends JsonClusterComponent {

    @Override
    public ClusterComponent toClusterComponent() {
        return new ClusterItem(this.getName());
    }
}
