/*
 * Keeps metadata in a string-keyed map and answers typed lookups by filtering values with
 * Class.isInstance, so a value of the wrong type yields null or is left out instead of throwing.
 * The map is excluded from XML and JSON binding by its annotations, so it is not written with the
 * fields those binders handle.
 */
package com.zalritro.dv8.project.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * abstract implementation of {@link MetadataAccessor}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractMetadataCollection implements MetadataAccessor {

    /**
     * setMetadataMap assigns the given map here rather than copying it, so the caller and this
     * object share it afterwards.
     */
    @XmlTransient
    @JsonIgnore
    protected Map<String, Object> metadata = new HashMap<>();

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.project.metadata.MetadataAccessor#putMetadata(java.lang.String, java.lang.Object)
     */
    @Override
    public Object putMetadata(String key, Object value) {
        return metadata.put(key, value);
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.project.metadata.MetadataAccessor#removeMetadata(java.lang.String)
     */
    @Override
    public Object removeMetadata(String key) {
        return metadata.remove(key);
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.project.metadata.MetadataAccessor#getMetadata(java.lang.String)
     */
    @Override
    public Object getMetadata(String key) {
        return metadata.get(key);
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.project.metadata.MetadataAccessor#getMetadata(java.lang.String, java.lang.Class)
     */
    @Override
    public <T> T getMetadata(String key, Class<T> clazz) {
        Object value = metadata.get(key);
        // A missing key and a value of another type both give null; for example a String stored
        // under the key and asked for as Integer returns null.
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.project.metadata.MetadataAccessor#getMetadata(java.lang.Class)
     */
    @Override
    public <T> Collection<T> getMetadata(Class<T> clazz) {
        return metadata.values()
                .stream()
                .filter(item->clazz.isInstance(item))
                .map(item->clazz.cast(item))
                .collect(Collectors.toList());
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.project.metadata.MetadataAccessor#getMetadataMap()
     */
    @Override
    public Map<String, Object> getMetadataMap() {
        // A read-only view: later puts and removals on this object show through it, but callers
        // cannot change the map with it.
        return Collections.unmodifiableMap(metadata);
    }

    /*
     *  (non-Javadoc)
     * @see com.zalritro.dv8.project.metadata.MetadataAccessor#setMetadataMap(java.util.Map)
     */
    @Override
    public void setMetadataMap(Map<String, Object> metadata) {
        // A null argument is ignored, leaving the current map in place.
        if (metadata != null) {
            this.metadata = metadata;
        }
    }
}
