package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterVisitor;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;
import com.zalritro.dv8.license.Licensed;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Service that exports {@link Clustering} structures to JSON representation.
 *
 * <b>JSON Schema</b>
 *
 * <p>
 * The schema of the properly formed JSON document complies with the following
 * contract:
 *
 * <ol>
 * <li>The schema version is 1.0 and is specified by the value of the key
 * {@literal @schemaVersion}.</li>
 * <li>Each component carries its type in the {@literal @type} property: either
 * an item or a group.</li>
 * <li>A group lists its child components in the {@literal nested}
 * property.</li>
 * </ol>
 *
 * <p>
 * A sample is given below:
 *
 * <pre>
 * <code>
 * {
 *    "@schemaVersion": "1.0",
 *    "name": "TestClustering",
 *    "structure": [
 *        {
 *            "@type": "group",
 *            "name": "ClusterGroup",
 *            "nested": []
 *        },
 *        {
 *            "@type": "item",
 *            "name": "ClusterItem"
 *        }
 *    ]
 * }
 * </code>
 * </pre>
 *
 */
@Service
@Licensed("dv8.core")
public class ClusteringJsonExportService extends AbstractClusteringExportService {

    /**
     * The schema version written to the exported document.
     */
    public static final String SCHEMA_VERSION = "1.0";

    private static final String NAME_FIELD_NAME = "name";
    private static final String TYPE_FIELD_NAME = "@type";

    /**
     * The extension name.
     */
    private static final String EXTENSION_NAME = "json";

    /**
     * The file extension.
     */
    private static final String FILE_EXTENSION = "." + EXTENSION_NAME;

    private final JsonFactory factory;

    private static final Logger logger = LogManager.getLogger(ClusteringJsonExportService.class);

    /**
     * Sole constructor.
     */
    public ClusteringJsonExportService() {
        this.factory = new JsonFactory();
    }

    @Override
    public void save(String name, Clustering treeRoot, Writer writer) {

        try {

            // Jackson generators are not thread-safe, so a new one is created per call; the
            // factory itself is shared.
            JsonGenerator json = factory.createGenerator(writer);
            json.useDefaultPrettyPrinter();

            // Create our root node
            json.writeStartObject();
            // The schema version is written first so it precedes the name and structure keys.
            json.writeStringField("@schemaVersion", SCHEMA_VERSION);

            // Without a name the key is left out, and the importer reads the name back as null.
            if (name != null) {
                json.writeStringField(NAME_FIELD_NAME, name);
            }
            json.writeArrayFieldStart("structure");

            JsonWritingVisitor visitor = new JsonWritingVisitor(json);
            // Visitor methods cannot throw IOException, so the first failure is kept in the
            // visitor and rethrown here after each top-level child, which stops the export.
            for (ClusterComponent child : treeRoot) {
                child.accept(visitor);
                if (visitor.checkError()) {
                    throw visitor.getError();
                }
            }

            json.writeEndArray();
            json.writeEndObject();

            // The generator is only flushed, never closed, so the caller's writer stays open.
            json.flush();
        }
        catch (IOException ex) {
            logger.warn("Unable to export clustering", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
        }
    }

    @Override
    public Path saveWithExtension(String name, Clustering root, Path file) {
        // Appends ".json" unless the path already ends with it, ignoring case, and returns the
        // path actually written.
        return this.save(FILE_EXTENSION, name, root, file);
    }

    /**
     * A cluster visitor that writes the structure to the internal JSON
     * generator.
     */
    private static class JsonWritingVisitor implements ClusterVisitor {

        private final JsonGenerator json;
        /**
         * Holds the first I/O failure; once it is set, group visits stop at the failing child.
         */
        private IOException error;

        /**
         * Creates a json writing visitor with the given JSON generator.
         *
         * @param json - The json generator that we write to.
         */
        JsonWritingVisitor(JsonGenerator json) {
            this.json = json;
        }

        /**
         * Gets the error that probably occurred. Calling this method does not
         * mean that there is an error.
         *
         * @return The error, if occurred. Otherwise, returns {@code null}.
         */
        IOException getError() {
            return this.error;
        }

        /**
         * Queries whether an error has occurred or not.
         *
         * @return {@code true} if an error occurred, otherwise, {@code false}.
         */
        boolean checkError() {
            return (this.error != null ? true : false);
        }

        @Override
        public void visit(ClusterGroup clusterGroup) {
            try {
                startVisit(clusterGroup);

                // Children go into the "nested" array in iteration order, which the importer maps
                // back to JsonClusterGroup children.
                json.writeArrayFieldStart("nested");
                for (ClusterComponent child : clusterGroup) {
                    child.accept(this);
                    if (this.checkError()) {
                        // Stops at the first failing child; the caller then throws, abandoning the
                        // partial document.
                        return;
                    }
                }
                json.writeEndArray();
                endVisit(clusterGroup);
            }
            catch (IOException ex) {
                this.error = ex;
            }
        }

        @Override
        public void visit(ClusterItem item) {
            try {
                // An item is an object with only "@type" and "name".
                startVisit(item);
                endVisit(item);
            }
            catch (IOException ex) {
                this.error = ex;
            }
        }

        private void startVisit(ClusterComponent clusterComp) throws IOException {

            // The "@type" value comes from the @JsonTypeName annotation on the component's runtime
            // class, so each exported class must carry it, and its value must match a subtype name
            // the importer accepts, "group" or "item".
            JsonTypeName annotation = clusterComp.getClass().getAnnotation(JsonTypeName.class);
            String typeName = annotation.value();

            json.writeStartObject();
            json.writeStringField(TYPE_FIELD_NAME, typeName);
            json.writeStringField(NAME_FIELD_NAME, clusterComp.getName());
        }

        private void endVisit(ClusterComponent clusterComp) throws IOException {
            json.writeEndObject();
            // Flushing after every component pushes output to the writer incrementally rather than
            // only at the end.
            json.flush();
        }
    }
}
