/*
 * Reads a JSON file into a map of string keys to values using one shared Jackson ObjectMapper. Any
 * I/O or parse failure becomes an unchecked error carrying the file path.
 */
package com.zalritro.dv8.core.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.core.ErrorCodeRegistry;
import com.zalritro.dv8.core.JsonImportService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleJsonImportService implements JsonImportService {
    
    private static final Logger logger = LogManager.getLogger(SimpleJsonImportService.class);
    
    private final ObjectMapper jsonMapper;
    
    public SimpleJsonImportService() {
        this.jsonMapper = new ObjectMapper();
    }
    
    @Override
    public Map<String, Object> load(Path path) {
        Map ret;
        
        try (InputStream in = Files.newInputStream(path)){
            // Jackson's parse and mapping errors are IOException subclasses, so malformed JSON, or
            // a top-level value that is not an object, also ends in the catch below.
            ret = jsonMapper.readValue(in, MAP_TYPE_REFERENCE);
        }
        catch (IOException ex) {
            logger.error("Failed to import json", ex);
            
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_JSON_FILE, ex, 
                    ErrorCodeRegistry.FILE_ARG, path.toString());
        }
        
        return ret;
    }
    
    /**
     * The subclass captures the full generic type Map<String, Object> for Jackson, and one shared
     * instance serves every call.
     */
    private final static class MapTypeReference extends TypeReference<Map<String, Object>> {}
    
    private final static MapTypeReference MAP_TYPE_REFERENCE = new MapTypeReference();
}
