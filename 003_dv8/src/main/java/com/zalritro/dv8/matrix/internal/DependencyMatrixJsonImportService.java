/*
 * Reads a JSON dependency matrix file into a DependencyMatrix of variable names. The public load
 * methods open the path and hand a streaming parser to deserialize. deserialize reads the whole
 * tree, preprocesses each variable through the NameProcessingService, adds all variables and the
 * given types to a builder, then walks the cells. For each cell, buildDependencyDetailsMap first
 * groups the cell's details by type name, and each entry of "values" becomes one dependency whose
 * details are looked up in that group. Value names missing from the type map either abort the load
 * or, in custom mode, become new types that are also added to the caller's map.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.CustomDependencyTypeFactory;
import com.zalritro.dv8.matrix.DependencyDetail;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.DependencyMatrixImportService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;
import com.zalritro.dv8.naming.NameProcessingService;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Loads dependency matrices from JSON format.
 * Example:
 *{@code
 * {
 *   "variables":[
 *     "a","b"
 *   ],
 *   "cells":[
 *     {
 *       "src":1,
 *       "dest":0,
 *       "values":{"co.change":3
 *                },
 *       "details":[
 *               {"dest":{"lineNumber":60,
 *                 "object":"a"
 *                 },
 *                "src":{"lineNumber":40,
 *                 "object":"b"
 *                 },
 *                 "type":"co.change"
 *               }
 *         ]
 *     }
 *   ]
 * }
 *}
 *
 */
@Service
@Licensed("dv8.core")
public class DependencyMatrixJsonImportService implements DependencyMatrixImportService<String> {

    private static final Logger logger = LogManager.getLogger(DependencyMatrixJsonImportService.class);
    private final NameProcessingService nameProcessors;
    /**
     * Shared by every instance of the service; it is only used here to read trees and convert
     * nodes, and is never reconfigured.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    public DependencyMatrixJsonImportService(NameProcessingService nameProcessors) {
        this.nameProcessors = nameProcessors;
    }


    @Override
    public DependencyMatrix<String> loadDependencyMatrix(Path source, Map<String, DependencyType> dependTypeMap) {
        return this.loadDependencyMatrix(source, dependTypeMap, false);
    }

    @Override
    public DependencyMatrix<String> loadDependencyMatrixWithCustomType(Path source, Map<String, DependencyType> dependTypeMap) {
        return this.loadDependencyMatrix(source, dependTypeMap, true);
    }

    /**
     * Both interface entry points end here; customType decides whether unknown type names in the
     * file fail the load or are created on the fly. The stream is closed by try-with-resources
     * whatever deserialize does.
     */
    public DependencyMatrix<String> loadDependencyMatrix(Path source, Map<String, DependencyType> dependTypeMap, boolean customType) {
        try (InputStream inputStream = Files.newInputStream(source, StandardOpenOption.READ)) {
            JsonParser jsonParser = new JsonFactory().createParser(inputStream);
            return deserialize(jsonParser, dependTypeMap, customType);
        }
        catch (NoSuchFileException ex) {
            // A missing file is reported with its path under the "file" key, separately from
            // format errors.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_NOT_FOUND, ex, "file",source.toString());

        } catch (IOException | NullPointerException ex) {
            // NullPointerException is caught because absent JSON fields come back as null from
            // JsonNode.get and fail on first use, for example a cell without "values"; such files
            // are reported as invalid format.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex);
        }
    }

    @Override
    public String getExtensionName() {
        return "json";
    }

    private DependencyMatrix<String> deserialize(JsonParser jsonParser, Map<String, DependencyType> dependTypeMap, boolean customType) throws IOException {
        JsonNode matrixNode = mapper.readTree(jsonParser);

        // A variable's position in this array is the index that "src" and "dest" in each cell
        // refer to.
        String[] variables = mapper.treeToValue(matrixNode.get("variables"), String[].class);
        // We add all variables at once.

        // Process variables if needed
        variables = Arrays.stream(variables).
                map(variable -> nameProcessors.preProcess(variable))
                .toArray(String[]::new);

        // Sized up front from the variable count, then given every variable and every type of the
        // map before any dependency is added.
        DependencyMatrixBuilder<String> builder = new UnorderedDependencyMatrixBuilder<>(variables.length);
        builder.addAllVariables(Arrays.asList(variables));
        builder.addAllDependencyTypes(dependTypeMap.values());

        // Factory for custom dependency types that are not present in the given type map.
        int count = CustomDependencyTypeFactory.countOfCustomDependency(dependTypeMap.values());
        // Built from the count that countOfCustomDependency returns for the map's types, and used
        // only when customType is true and a name is missing from the map.
        CustomDependencyTypeFactory typeFactory = new CustomDependencyTypeFactory(count);

        for (JsonNode cell : matrixNode.get("cells")) {
            // Indices are zero-based positions in variables; in the class example, src 1 and dest
            // 0 mean a dependency from "b" to "a".
            int row = cell.get("src").asInt();
            int col = cell.get("dest").asInt();

            JsonNode types = cell.get("values");
            JsonNode details = cell.get("details");
            Map<String, List<DependencyDetail<String>>> detailMap = new HashMap<>();

            // Details record the preprocessed names of the two variables, not the raw names from
            // the file.
            String sourceFile = variables[row];
            String targetFile = variables[col];
            // A cell without a "details" array still gets its dependencies, just with no details
            // attached.
            if (Objects.nonNull(details) && details.isArray()) {
                buildDependencyDetailsMap(sourceFile, targetFile, details, detailMap);
            }

            Iterator<String> iter = types.fieldNames();
            while(iter.hasNext()){
                String dependencyName = iter.next();
                // Each value is read as a double weight, so "co.change":3 becomes weight 3.0.
                double weight = types.get(dependencyName).asDouble();

                DependencyType type = dependTypeMap.get(dependencyName);
                if(type == null){
                    // dependencies type not found.
                    if(!customType){
                        logger.warn("Found un-mapped dependency type: {}", dependencyName);
                        throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNMAPPED_DEPENDENCY_TYPES, "types", dependencyName);
                    } else {
                        // The new type is also put into the caller's map, so a later cell with the
                        // same name reuses it instead of creating another, and the map keeps it
                        // after the load returns.
                        type = typeFactory.newType(dependencyName);
                        dependTypeMap.put(dependencyName, type);
                        builder.addDependencyType(type);
                    }
                }

                // Details are matched to a value by the name it has in "values". Details whose type
                // has no entry in "values" are dropped. In the class example, detail type
                // "co.change" attaches to the value "co.change":3.
                if(detailMap.containsKey(dependencyName)){
                    builder.addDependency(row, col, type, weight, detailMap.get(dependencyName));
                }
                else {
                    builder.addDependency(row, col, type, weight);
                }
            }
        }

        return builder.build();
    }

    /**
     * Groups one cell's details by their "type" text, keeping file order within each group. The
     * file names come from the cell, while "object" and "lineNumber" come from each detail's "src"
     * and "dest" objects.
     */
    private void buildDependencyDetailsMap(String sourceFile, String targetFile, JsonNode details, Map<String, List<DependencyDetail<String>>> detailMap) {
        Iterator<JsonNode> it = details.elements();
        while (it.hasNext()) {
            JsonNode node = it.next();
            if(Objects.nonNull(node)) {
                /**
                 * Construction of DependencyDetails Map,
                 *  The technique used src for source,
                 *                      dest for target,
                 *                      type for dependency type
                 */
                JsonNode src = node.get("src");
                JsonNode dest = node.get("dest");
                String type = node.get("type").asText();

                // A missing lineNumber is stored as -1, while a missing "object", "src" or "dest"
                // ends in a NullPointerException that the load reports as invalid format.
                DependencyDetail<String> detail = new SimpleDependencyDetail<>(sourceFile,
                                                                                        src.get("object").asText(),
                                                                                        src.has("lineNumber") ? src.get("lineNumber").asInt(): -1,
                                                                                        targetFile,
                                                                                        dest.get("object").asText(),
                                                                                        dest.has("lineNumber") ? dest.get("lineNumber").asInt(): -1
                                                                                        );
                // Two details of the same type in one cell share one list; for example, two
                // "co.change" details give a list of size 2 under "co.change".
                if(detailMap.containsKey(type)) {
                    List<DependencyDetail<String>> ds = detailMap.get(type);
                    ds.add(detail);
                }
                else {
                    List<DependencyDetail<String>> list = new LinkedList<>();
                    list.add(detail);
                    detailMap.put(type, list);
                }
            }
        }
    }

    /**
     * Parses the text after destIndex as an integer and returns -1 when it is not numeric; for
     * "a:12" with destIndex 1 it returns 12.
     */
    private Integer getLineNumber(String dest, int destIndex) {
        try {
            return Integer.valueOf(dest.substring(destIndex + 1));
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }
}
