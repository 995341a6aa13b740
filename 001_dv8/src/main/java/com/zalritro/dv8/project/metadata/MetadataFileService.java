package com.zalritro.dv8.project.metadata;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;

/**
 * metadata service.
 */
public interface MetadataFileService {

    /**
     * major version.
     *
     * @return the value
     */
    int getMajorVersion();

    /**
     * minor version.
     *
     * @return the value
     */
    int getMinorVersion();

    /**
     * load the metadata file.
     *
     * @param path the metadata file path
     * @return metadata map
     */
    Map<String, Object> load(Path path);

    /**
     * load the metadata from input.
     *
     * @param inputStream the metadata input stream
     * @return metadata map
     */
    Map<String, Object> load(InputStream inputStream);

    /**
     * save metadata to target file path.
     *
     * @param metadata the metadata
     * @param path   the target path
     */
    void save(Map<String, Object> metadata, Path path);

    /**
     * save metadata to target.
     *
     * @param metadata the metadata
     * @param outputStream   the target output stream
     */
    void save(Map<String, Object> metadata, OutputStream outputStream);

    /**
     * metadata file extension.
     */
    String DEFAULT_EXTENSION = "metadata";

}
