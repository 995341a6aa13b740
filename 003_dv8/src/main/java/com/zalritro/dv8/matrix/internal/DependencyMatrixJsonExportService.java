/*
 * Writes a string-variable dependency matrix as one pretty-printed JSON object through a caller's
 * Writer. It holds the schema tag, an optional name, the variable list and one entry per cell. A
 * cell entry gives source and target indices and maps each dependency type name to its weight.
 * saveWithExtension hands the ".json" suffix to the base class, which makes parent directories and
 * opens the file. The base class then calls back into save with a Writer. Any I/O failure becomes
 * a serialization error.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Exports in JSON files in the form:
 * <pre>
 * {
 *     "@schemaVersion": "1.0",
 *     "name": "Original Matrix",
 *     "variables": [ "Var1", "Var2", "Var3" ],
 *     "cells": [
 *         {
 *             "src": 0, "dest": 1,
 *             "values": {
 *                type_int: 1
 *             }
 *          },
 *          {
 *             "src": 0, "dest": 2,
 *             "values": {
 *                 type_int2: 2
 *             }
 *          }
 *     ]
 * }
 * </pre>
 * <p>
 * where the 'name' field is optional.
 * <p>
 * The {@code @schemaVersion} key is used as an identifier / version number.
 *
 */
@Service
@Licensed("dv8.core")
public class DependencyMatrixJsonExportService extends AbstractDependencyMatrixExportService<String>
{
    public static final String SCHEMA_VERSION = "1.0";

    /**
     * This name does not include the dot prefix.
     */
    private static final String EXTENSION_NAME = "json";
    /**
     * Passed to the base class, which appends it unless the lower-cased path already ends with it.
     */
    private static final String FILE_EXTENSION = "." + EXTENSION_NAME;

    /**
     * One factory serves every call; each save makes its own generator.
     */
    private final JsonFactory factory = new JsonFactory();

    private static final Logger logger = LogManager.getLogger(DependencyMatrixJsonExportService.class);

    @Override
    public void save(String name, DependencyMatrix<String> matrix, Writer out) {
        try {
            // The generator is flushed but never closed. The Writer stays the caller's to close,
            // as the base class does for file paths.
            JsonGenerator json = factory.createGenerator(out);
            json.useDefaultPrettyPrinter();
            json.writeStartObject();
            {
                // The schema version is written first.
                json.writeStringField("@schemaVersion", SCHEMA_VERSION);

                // The save overloads that take no name pass null, so the "name" key is left out.
                if (name != null)
                {
                    json.writeStringField("name", name);
                }
                // Variables
                json.writeArrayFieldStart("variables");
                {
                    for (String var : matrix.getVariables())
                    {
                        json.writeString(var);
                    }
                }
                json.writeEndArray();
                // Flushing here pushes the variable list to the Writer before the cells are
                // written.
                json.flush();

                // Cells
                json.writeArrayFieldStart("cells");
                {
                    // Each list holds the dependencies of one source/target pair; every list
                    // becomes one object in "cells".
                    for (List<Dependency<String>> cell : matrix.getAllDependencies())
                    {
                        saveCell(json, cell);
                    }
                }
                json.writeEndArray();
            }
            json.writeEndObject();
            json.flush();
        }
        catch (IOException ex)
        {
            logger.warn("Unable to export matrix", ex);
            // The IOException is logged, then rethrown as the matrix SERIALIZATION_ERROR code with
            // the cause attached.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
        }
    }

    @Override
    public Path saveWithExtension(String name, DependencyMatrix<String> matrix, Path path) {
        // For example, "out/m" is saved as "out/m.json", while "m.JSON" is kept as it is. The
        // returned path is the one actually written.
        return save(FILE_EXTENSION, name, matrix, path);
    }

    private void saveCell(JsonGenerator json, List<Dependency<String>> cell) throws IOException
    {
        // The first dependency supplies the source and target indices for the whole cell, so the
        // list must not be empty. Calling next on an empty list's iterator throws
        // NoSuchElementException.
        Dependency first = cell.iterator().next();
        json.writeStartObject();
        {
            json.writeNumberField("src", first.getSourceIndex());
            json.writeNumberField("dest", first.getTargetIndex());
            json.writeObjectFieldStart("values");
            {
                for (Dependency<String> dep : cell)
                {
                    // Each type's name becomes a key in "values" and its weight the number, as in
                    // "values": {"call": 2}.
                    json.writeNumberField(dep.getType().getName(), dep.getWeight());
                }
            }
            json.writeEndObject();
        }
        json.writeEndObject();
        // Each finished cell is flushed to the Writer at once.
        json.flush();
    }
}
