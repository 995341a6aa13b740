package com.zalritro.dv8.cluster;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Group component for the Cluster hierarchy of Components. Also known as a 'cluster', a ClusterGroup can contain
 * both {@link ClusterGroup} and {@link ClusterItem} instances in its {@link #children} property, making the
 * Cluster hierarchy essentially a tree of that class type. In Java-speak, the {@link ClusterGroup} type
 * implements the {@link List} interface, but does not extend {@link java.util.AbstractList}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonTypeName("group")
public class ClusterGroup extends ClusterComponent implements ClusterParent {

	/**
	 * XML tells nested children apart by element name, "group" or "item".
	 */
	@XmlElements({
		@XmlElement(name = "group", namespace = "http://dv8.zalritro.com/xml/cluster", type = ClusterGroup.class),
		@XmlElement(name = "item", namespace = "http://dv8.zalritro.com/xml/cluster", type = ClusterItem.class)
} )
	@JsonProperty("nested")
	@JsonSubTypes({
		// JSON records each child's type in an "@type" property, using the names declared by
		// @JsonTypeName on ClusterGroup and ClusterItem.
		@JsonSubTypes.Type(name="group", value = ClusterGroup.class),
		@JsonSubTypes.Type(name="item", value = ClusterItem.class)
} )
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
    protected List<ClusterComponent> children = new ArrayList<>();

	/**
	 * The no-argument constructor is needed by JAXB and Jackson to create instances before filling
	 * fields.
	 */
	public ClusterGroup() {
		// default
	}

	public ClusterGroup(String name) {
		super( name );
	}

	public ClusterGroup(ClusterGroup source) {
		super( source.getName());

		// To deep-clone the nested children of 'source', we will create a copy of each child
		// according to its matching type
		ClusterComponentCopier cloner = new ClusterComponentCopier();

		for (ClusterComponent child : source) {
			// get the cloned child
			child.accept( cloner );
			this.add( cloner.getResult() );
		}
	}

	@Override
	public void accept(ClusterVisitor visitor) {
		visitor.visit( this );
	}

	/**
	 * A read-only view: it reflects later changes to this group but throws
	 * UnsupportedOperationException on modification.
	 */
	public List<ClusterComponent> getChildren() {
		return Collections.unmodifiableList(this.children);
	}

	/**
	 * Null is rejected with IllegalArgumentException. The list is stored as given rather than
	 * copied, so the caller's later changes show through.
	 */
	void setChildren(List<ClusterComponent> children) {
		if (children == null) {
			throw new IllegalArgumentException();
		}
		this.children = children;
	}

	/**
	 * Null is rejected before insertion, so a failing call leaves the children unchanged. The
	 * added element's parent becomes this group.
	 */
	@Override
	public boolean add(ClusterComponent e) {
		if (e == null) {
			throw new NullPointerException();
		}

		boolean result = this.children.add( e );
		e.setParent( this );
		return result;
	}

	@Override
	public void add(int index, ClusterComponent element) {
		if (element == null) {
			throw new NullPointerException();
		}

		this.children.add( index, element );
		element.setParent( this );
	}

	/**
	 * All elements are checked before any is added, so a null anywhere in c leaves the list
	 * unchanged.
	 */
	@Override
	public boolean addAll(Collection<? extends ClusterComponent> c) {
		// Assert that there are no null objects in the
		// incoming collection before doing any further work.
		for (ClusterComponent item : c) {
			if (item == null) {
				throw new NullPointerException();
			}
		}

		boolean result = this.children.addAll( c );
		for (ClusterComponent item : c) {
			item.setParent( this );
		}
		return result;
	}

	@Override
	public boolean addAll(int index, Collection<? extends ClusterComponent> c) {
		// Assert that there are no null objects in the
		// incoming collection before doing any further work.
		for (ClusterComponent item : c) {
			if (item == null) {
				throw new NullPointerException();
			}
		}
		boolean result = this.children.addAll( index, c );
		for (ClusterComponent item : c) {
			item.setParent( this );
		}
		return result;
	}

	@Override
	public void clear() {
		this.children.clear();
	}

	@Override
	public boolean contains(Object o) {
		return this.children.contains( o );
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return this.children.containsAll( c );
	}

	@Override
	public ClusterComponent get(int index) {
		return this.children.get( index );
	}

	@Override
	public int indexOf(Object o) {
		return this.children.indexOf( o );
	}

	@Override
	public boolean isEmpty() {
		return this.children.isEmpty();
	}

	@Override
	public Iterator<ClusterComponent> iterator() {
		// Removing through the returned iterator throws UnsupportedOperationException; removal
		// goes through the remove methods.
		return Collections.unmodifiableList( this.children ).iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return this.children.lastIndexOf( o );
	}

	@Override
	public ListIterator<ClusterComponent> listIterator() {
		return Collections.unmodifiableList( this.children ).listIterator();
	}

	@Override
	public ListIterator<ClusterComponent> listIterator(int index) {
		return Collections.unmodifiableList( this.children ).listIterator( index );
	}

	@Override
	public ClusterComponent remove(int index) {
		return this.children.remove( index );
	}

	@Override
	public boolean remove(Object o) {
		return this.children.remove( o );
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return this.children.removeAll( c );
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return this.children.retainAll( c );
	}

	@Override
	public ClusterComponent set(int index, ClusterComponent element) {
		ClusterComponent result = this.children.set( index, element );
		element.setParent( this );
		return result;
	}

	@Override
	public int size() {
		return this.children.size();
	}

	@Override
	public List<ClusterComponent> subList(int fromIndex, int toIndex) {
		return this.children.subList( fromIndex, toIndex );
	}

	@Override
	public Object[] toArray() {
		return this.children.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return this.children.toArray( a );
	}

	/**
	 * Sorts direct children only; nested groups keep their order. ArrayList sorting is stable, so
	 * equal elements keep their relative order.
	 */
	public void sortChildren(Comparator<ClusterComponent> c) {
		this.children.sort( c );
	}

	/**
	 * Only this level is reversed; nested groups keep their order.
	 */
	@Override
	public void reverseChildren() {
		// Reverse the children or leaves below the level of THIS
		Collections.reverse(this.children);
	}

	@Override
	public boolean equals(Object obj) {
		// The cast below assumes super.equals already returned false for objects of another class.
		if (!super.equals( obj )) {
			return false;
		}
		ClusterGroup group = (ClusterGroup) obj;

		// Children are compared in order, so the same children in a different order are not equal.
		return Objects.equals( children, group.children );
	}

	@Override
	public int hashCode() {
		// Hashes every child recursively in list order, matching the order-sensitive equals. Cost
		// grows with the subtree size.
		HashCodeBuilder builder = new HashCodeBuilder();
		for (ClusterComponent child : this.children) {
			builder.append( child );
		}
		return builder.appendSuper( super.hashCode() ).toHashCode();
	}

	@Override
	public String toString() {
		// Nested groups and items print recursively, e.g. "[group:a [<item:b>]]".
		return String.format( "[group:%s %s]", getName(), this.children );
	}
}
