/*
 * Reads a JSON clustering file by binding it with Jackson into a JsonClustering and then
 * converting that tree into an ordinary Clustering with toClustering. The single ObjectMapper is
 * built once and reused by every load. Any failure to open, read or parse the file is logged and
 * rethrown as an INVALID_FILE_FORMAT error.
 */
package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringImportService;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;
import com.zalritro.dv8.license.Licensed;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Service being able to parse JSON files with {@link Clustering} structures.
 */
@Service
@Licensed("dv8.core")
public class ClusteringJsonImportService implements ClusteringImportService {

    /**
     * Our class logger
     */
    private static final Logger logger = LogManager.getLogger(ClusteringJsonImportService.class);

    /**
     * Our reusable parser instance
     */
    private final ObjectMapper jsonMapper;

    /**
     * Initializes the service, constructing the {@link ObjectMapper}
     */
    public ClusteringJsonImportService() {
        this.jsonMapper = new ObjectMapper();
    }

    @Override
    public Clustering loadClustering(Path file) {
    	try (InputStream in = Files.newInputStream(file)) {
            // Each component's "@type" value picks JsonClusterGroup or JsonClusterItem through the
            // annotations on JsonClustering, and unknown top-level keys are skipped because
            // JsonClustering ignores unknown properties.
            JsonClustering jc = jsonMapper.readValue(in, JsonClustering.class);
            // Only the name and the children are copied into the Clustering; the schema version
            // and description stay on the JsonClustering.
            return jc.toClustering();
        }
        catch (IOException ex) {
            logger.error("Failed to import clustering", ex);
            // Jackson's parse exceptions extend IOException, so a missing file and malformed JSON
            // both end up under this one error code.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex);
        }
    }

    @Override
    public String getExtensionName() {
        // Returned without a leading dot; the JSON exporter adds ".json" when it appends the
        // extension.
        return "json";
    }
}
