/*
 * A named list of cluster components that can reverse its children.
 */
package com.zalritro.dv8.cluster;

import com.zalritro.dv8.util.Named;

import java.util.List;

public interface ClusterParent extends List<ClusterComponent>, Named {

	void reverseChildren();

}
