/*
 * Declares storage and lookup of arbitrary objects under string keys, with typed getters for one
 * key or for all values of a class.
 */
package com.zalritro.dv8.project.metadata;

import java.util.Collection;
import java.util.Map;

public interface MetadataAccessor {
    Object putMetadata(String key, Object value);
    Object getMetadata(String key);
    <T> T getMetadata(String key, Class<T> clazz);
    <T> Collection<T> getMetadata(Class<T> clazz);
    Object removeMetadata(String key);
    Map<String, Object> getMetadataMap();
    void setMetadataMap(Map<String, Object> metadata);
}
