package com.zalritro.dv8.cluster;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zalritro.dv8.util.Named;

import java.util.Iterator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the Cluster hierarchy (Composite): a group is an inner node, an item a leaf. A component
 * knows its parent group, which is null at the top level of a clustering.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ClusterComponent implements Iterable<ClusterComponent>, Named {

	@XmlAttribute(name = "name")
	@JsonProperty("name")
	private String name;

	/**
	 * Back reference, never serialized.
	 */
	@XmlTransient
	@JsonIgnore
	private ClusterGroup parent;

	protected ClusterComponent() {
		// default
	}

	protected ClusterComponent(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonIgnore
	public ClusterGroup getParent() {
		return parent;
	}

	public void setParent(ClusterGroup parent) {
		this.parent = parent;
	}

	/**
	 * Number of groups above this component: 0 at the top level.
	 */
	@JsonIgnore
	public int getDepth() {
		int depth = 0;
		for (ClusterGroup group = parent; group != null; group = group.getParent()) {
			depth++;
		}
		return depth;
	}

	public abstract void accept(ClusterVisitor visitor);

	@Override
	public abstract Iterator<ClusterComponent> iterator();

	/**
	 * Equal only for the same runtime class and the same name; the parent is not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || !Objects.equals( obj.getClass(), this.getClass() )) {
			return false;
		}
		return Objects.equals( name, ((ClusterComponent) obj).name );
	}

	@Override
	public int hashCode() {
		return Objects.hashCode( name );
	}
}
