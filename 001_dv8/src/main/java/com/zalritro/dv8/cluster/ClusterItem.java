/*
 * Leaf of the cluster tree: it carries only a name, iterates as empty, and dispatches itself to
 * visitors as an item.
 */
package com.zalritro.dv8.cluster;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Collections;
import java.util.Iterator;

@JsonTypeName("item")
public class ClusterItem extends ClusterComponent {

	private static final int HASH_CODE_MULTIPLIER = 11;

	public ClusterItem() {
		// default
	}

	public ClusterItem(String name) {
		super(name);
	}

	public ClusterItem(ClusterItem source) {
		super( source.getName());
	}

	@Override
	public Iterator<ClusterComponent> iterator() {
		return Collections.emptyIterator();
	}

	@Override
	public void accept(ClusterVisitor visitor) {
		visitor.visit( this );
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals( obj );
	}

	@Override
	public int hashCode() {
		// Multiplying the inherited hash by 11 stays consistent with equals, which adds nothing
		// beyond the superclass check.
		return HASH_CODE_MULTIPLIER * super.hashCode();
	}

	@Override
	public String toString() {
		return String.format( "<item:%s>", getName() );
	}
}
