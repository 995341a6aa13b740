/*
 * Root of a cluster tree: a named, ordered list of top-level groups and items that maps to XML
 * through JAXB and to JSON through Jackson. It implements the list operations by delegating to its
 * children list. The add methods reject null, and the getter and iterators return unmodifiable
 * views, so changes go through the clustering's own methods. The copy constructor deep-copies each
 * child with a copier visitor, and equality and hashing depend on the name and on the children in
 * order.
 */
package com.zalritro.dv8.cluster;

import com.zalritro.dv8.project.ProjectResource;
import com.zalritro.dv8.project.metadata.AbstractMetadataCollection;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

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
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "clustering", namespace = "http://dv8.zalritro.com/xml/cluster")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Clustering extends AbstractMetadataCollection implements ClusterParent, ProjectResource {

    @XmlElements({
            @XmlElement(name = "group", namespace = "http://dv8.zalritro.com/xml/cluster", type = ClusterGroup.class),
            @XmlElement(name = "item", namespace = "http://dv8.zalritro.com/xml/cluster", type = ClusterItem.class)
    })
    @JsonProperty("structure")
    @JsonSubTypes({
            @JsonSubTypes.Type(name = "group", value = ClusterGroup.class),
            @JsonSubTypes.Type(name = "item", value = ClusterItem.class)
    })
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
    protected List<ClusterComponent> children = new ArrayList<>();
    @XmlAttribute
    @JsonProperty
    private String name;

    /**
     * Defaults to an empty name.
     */
    public Clustering() {
        this("");
    }

    public Clustering(String name) {
        this.name = name;
    }

    public Clustering(Clustering source) {
        this(source.name);
        // For each child, accept must run before getResult so the copier holds that child's copy
        // when it is appended.
        ClusterComponentCopier cloner = new ClusterComponentCopier();
        for (ClusterComponent child : source) {
            child.accept(cloner);
            children.add(cloner.getResult());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // read-only view of the children
    public List<ClusterComponent> getChildren() {

        return Collections.unmodifiableList(children);
    }

    // setting the children clobbers any existing data
    void setChildren(List<ClusterComponent> children) {

        if (children == null)
            throw new IllegalArgumentException();
        // Stores the given list itself, not a copy, so later changes the caller makes to that list
        // show up in this clustering.
        this.children = children;
    }

    @Override
    public boolean add(ClusterComponent e) {

        // The add methods throw NullPointerException for null elements; for a null inside a
        // collection, the check loop runs before anything is added, so the list is left unchanged.
        if (e == null)
            throw new NullPointerException();
        return children.add(e);
    }

    @Override
    public void add(int index, ClusterComponent element) {

        if (element == null)
            throw new NullPointerException();
        children.add(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends ClusterComponent> c) {

        for (ClusterComponent item : c) {
            if (item == null)
                throw new NullPointerException();
        }
        return children.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends ClusterComponent> c) {

        for (ClusterComponent item : c) {
            if (item == null)
                throw new NullPointerException();
        }
        return children.addAll(index, c);
    }

    @Override
    public void clear() {

        children.clear();
    }

    @Override
    public boolean contains(Object o) {

        return children.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {

        return children.containsAll(c);
    }

    @Override
    public ClusterComponent get(int index) {

        return children.get(index);
    }

    @Override
    public int indexOf(Object o) {

        return children.indexOf(o);
    }

    @Override
    public boolean isEmpty() {

        return children.isEmpty();
    }

    @Override
    public Iterator<ClusterComponent> iterator() {

        // Iterators come from an unmodifiable view, so their remove or set calls throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(children).iterator();
    }

    @Override
    public int lastIndexOf(Object o) {

        return children.lastIndexOf(o);
    }

    @Override
    public ListIterator<ClusterComponent> listIterator() {

        return Collections.unmodifiableList(children).listIterator();
    }

    @Override
    public ListIterator<ClusterComponent> listIterator(int index) {

        return Collections.unmodifiableList(children).listIterator(index);
    }

    @Override
    public ClusterComponent remove(int index) {

        return children.remove(index);
    }

    @Override
    public boolean remove(Object o) {

        return children.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {

        return children.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {

        return children.retainAll(c);
    }

    @Override
    public ClusterComponent set(int index, ClusterComponent element) {

        return children.set(index, element);
    }

    @Override
    public int size() {

        return children.size();
    }

    @Override
    public List<ClusterComponent> subList(int fromIndex, int toIndex) {

        // Unlike the iterators, the sub-list is a live view of the backing list, so changes made
        // through it alter this clustering.
        return children.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {

        return children.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {

        return children.toArray(a);
    }

    /**
     * Sorts only the top-level children; nested groups keep their own order.
     */
    public void sortChildren(Comparator<ClusterComponent> c) {

        this.children.sort(c);
    }

    @Override
    public void reverseChildren() {

        // Reverses only the top-level order.
        Collections.reverse(children);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this)
            return true;
        // Comparing exact classes means an instance of a subclass never equals a plain Clustering.
        if (obj == null || !Objects.equals(obj.getClass(), this.getClass()))
            return false;
        Clustering other = (Clustering) obj;
        if (!Objects.equals(this.name, other.name))
            return false;
        // List equality means the same children in the same order, each compared with its own
        // equals.
        if (!Objects.equals(this.children, other.children))
            return false;
        return true;
    }

    @Override
    public int hashCode() {

        // Hashes the name and then each child in order, matching what equals compares.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(name);
        for (ClusterComponent child : children) {
            builder.append(child);
        }
        return builder.toHashCode();
    }

    @Override
    public String toString() {

        // Gives, for example, "[cluster:core [a, b]]" with the children's own string forms.
        return String.format("[cluster:%s %s]", getName(), children);
    }
}
