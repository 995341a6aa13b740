package com.zalritro.dv8.project.metadata.converter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MetadataConverter interface.
 *
 * @param <T> the metadata type
 */
public interface MetadataConverter<T> {

    /**
     * the convert type.
     *
     * @return the related type
     */
    Class<T> getMetadataType();

    /**
     * serialize.
     *
     * @param metadata the metadata object
     * @param output   the output
     * @throws IOException io exception
     */
    void serialize(Object metadata, DataOutputStream output) throws IOException;

    /**
     * deserialize.
     *
     * @param input the input
     * @return the object
     * @throws IOException io exception
     */
    T deserialize(DataInputStream input) throws IOException;

}
