/*
 * Typed front end over the inherited metadata store. Each ProjectContextKey supplies its string
 * key, and the put, get, typed get and remove calls forward to the matching metadata methods under
 * that key, while clear empties the inherited metadata map directly.
 */
package com.zalritro.dv8.project.internal;

import com.zalritro.dv8.project.metadata.AbstractMetadataCollection;

public class SimpleProjectContext extends AbstractMetadataCollection {

    public enum ProjectContextKey{

        PROJECT ("PROJECT"),
        PROJECT_PATH ("PROJECT_PATH"),
        PROJECT_CHANGE_COST ("PROJECT_CHANGE_COST"),
        MATRIX_PATH ("MATRIX_PATH"),
        /**
         * The constant name and its key differ: MAXTRIX_NAME stores its value under the string
         * MATRIX_NAME.
         */
        MAXTRIX_NAME ("MATRIX_NAME"),
        CLUSTER_PATH ("CLUSTER_PATH"),
        CLUSTER_NAME ("CLUSTER_NAME"),
        ;

        private final String key;

        ProjectContextKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    public Object putContextValue(ProjectContextKey contextKey, Object contextValue){
        return putMetadata(contextKey.getKey(), contextValue);
    }

    public Object getContextValue(ProjectContextKey contextKey){
        return getMetadata(contextKey.getKey());
    }

    public <T> T getContextValue(ProjectContextKey contextKey, Class<T> aClass){
        return getMetadata(contextKey.getKey(), aClass);
    }

    public Object removeContextValue(ProjectContextKey contextKey){
        return removeMetadata(contextKey.getKey());
    }

    public void clear() { metadata.clear();}
}
