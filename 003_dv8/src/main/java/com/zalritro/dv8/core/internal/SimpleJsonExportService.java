/*
 * Serializes objects to JSON with Jackson, either onto a caller's writer or into a file. The
 * path-based save opens a UTF-8 writer and delegates to the writer-based one. saveWithExtension
 * first prepares parent directories and appends a .json suffix when it is missing. I/O failures
 * are logged and rethrown as unchecked errors built from ErrorCodeRegistry codes.
 */
package com.zalritro.dv8.core.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.core.ErrorCodeRegistry;
import com.zalritro.dv8.core.JsonExportService;
import com.zalritro.dv8.util.FilePathUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple json exporter
 */
public class SimpleJsonExportService implements JsonExportService {
    
    private static final Logger logger = LogManager.getLogger(SimpleJsonExportService.class);
    
    private static final String EXTENSION_NAME = "json";
    private static final String FILE_EXTENSION = "." + EXTENSION_NAME;
    
    private final JsonFactory factory;
    
    public SimpleJsonExportService() {
        this.factory = new JsonFactory();
    }
    
    @Override
    public void save(Object object, Writer out) {
        try {
            JsonGenerator jsonGenerator = factory.createGenerator(out);
            // writeObject needs a codec to serialize arbitrary objects; a new ObjectMapper is
            // created on every call.
            jsonGenerator.setCodec(new ObjectMapper());
            jsonGenerator.writeObject(object);
        }
        catch (IOException ex) {
            logger.warn("Unable to save json", ex);
            
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
        }
    }
    
    @Override
    public void save(Object object, Path path) {
        // CREATE with TRUNCATE_EXISTING replaces any existing content. Closing the writer in
        // try-with-resources flushes it, and a failure while closing also reaches the catch.
        try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)){
            save(object, out);
        }
        catch (IOException ex) {
            logger.warn("Unable to save json", ex);
            
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
        }
    }

    @Override
    public Path saveWithExtension(Object object, Path path) {
        Path outputPath = path;
        
        try{
            FilePathUtils.ensureParentPathExist(path);
            // The check ignores case: "out.JSON" is kept, while "out" becomes "out.json" and
            // "data.txt" becomes "data.txt.json".
            if (!path.toString().toLowerCase().endsWith(FILE_EXTENSION)) {
                outputPath = path.resolveSibling(path.getFileName() + FILE_EXTENSION);
            }
        }
        catch (IOException ex) {
            logger.warn("Unable to create directory", ex);
            // If the directory step fails, outputPath still equals the given path, because the
            // suffix is applied only after that step.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNABLE_TO_OPEN_OUTPUT_FILE, ex, 
                    ErrorCodeRegistry.FILE_ARG, outputPath.toString());
        }
        
        save(object, outputPath);
        
        return outputPath;
    }
}
