package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.ClusterVisitor;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;
import com.zalritro.dv8.license.Licensed;

import java.io.Writer;
import java.nio.file.Path;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Exports {@link Clustering} structure to XML format.
 *
 * <p>
 * The output conforms to the following schema:
 *
 * <ul>
 * <li>{@code 1.0}
 * <pre>
 * {@code
 * <?xml version="1.0" encoding="UTF-8" standalone="no"?>
 * <clustering xmlns="http://dv8.zalritro.com/xml/cluster" schema-version="1.0">
 *     <group name="Snowflake">
 *         <group name="Branch">
 *             <item name="Box" />
 *             <group name="Subbranch">
 *                 <item name="Pane" />
 *                 <item name="Arch" />
 *             </group>
 *         </group>
 *     </group>
 * </clustering>
 * }
 * </pre>
 * </li>
 * </ul>
 *
 *
 * @see ClusteringXmlImportService
 */
@Service
@Licensed("dv8.core")
public class ClusteringXmlExportService extends AbstractClusteringExportService {

    /**
     * The schema version written to the exported document.
     */
    public static final String SCHEMA_VERSION = "1.0";

    /**
     * The XML namespace we're using.
     */
    public static final String XMLNS = "http://dv8.zalritro.com/xml/cluster";

    /**
     * The extension name.
     */
    private static final String EXTENSION_NAME = "xml";

    /**
     * The file extension.
     */
    private static final String FILE_EXTENSION = "." + EXTENSION_NAME;

    private final XMLOutputFactory factory;
    private static final Logger logger = LogManager.getLogger(ClusteringXmlExportService.class);

    /**
     * Sole constructor.
     */
    public ClusteringXmlExportService() {
        this.factory = XMLOutputFactory.newInstance();
    }

    @Override
    public void save(String name, Clustering treeRoot, Writer writer) {
        try {

            // A new stream writer is created per call; the factory is shared across calls.
            XMLStreamWriter xml = factory.createXMLStreamWriter(writer);
            // Binding the default namespace puts elements written without a URI into XMLNS; the
            // xmlns attribute itself is emitted by writeDefaultNamespace below.
            xml.setDefaultNamespace(XMLNS);

            xml.writeStartDocument();

            // Create our root node with the version attribute first
            xml.writeStartElement("clustering");
            // Must run while the clustering start tag is still open, before any child element is
            // written, so the declaration sits on the root.
            xml.writeDefaultNamespace(XMLNS);
            // schema-version is written before name so it always leads; name is omitted when null.
            xml.writeAttribute("schema-version", SCHEMA_VERSION);

            if (name != null) {
                xml.writeAttribute("name", name);
            }

            XmlWritingVisitor visitor = new XmlWritingVisitor(xml);

            // Visitor methods cannot throw XMLStreamException, so a stored failure is rethrown
            // after each top-level child and ends the export.
            for (ClusterComponent child : treeRoot) {
                child.accept(visitor);
                if (visitor.checkError()) {
                    throw visitor.getError();
                }
            }

            xml.writeEndElement();  // {@code </clustering> }
            // writeEndDocument also closes any elements still open.
            xml.writeEndDocument();
            // Only flushed; the caller's writer is not closed here.
            xml.flush();
        }
        catch (XMLStreamException ex) {
            logger.warn("Unable to export clustering", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
        }
    }

    @Override
    public Path saveWithExtension(String name, Clustering root, Path file) {
        // Appends ".xml" unless the path already ends with it, ignoring case, and returns the path
        // actually written.
        return this.save(FILE_EXTENSION, name, root, file);
    }

    /**
     * A cluster visitor that writes the structure to the internal XML stream
     * writer.
     */
    private static class XmlWritingVisitor implements ClusterVisitor {

        private final XMLStreamWriter xml;
        private XMLStreamException error;

        /**
         * Creates a xml writing visitor with the given XML stream writer.
         *
         * @param xml - The XML stream writer that we write to.
         */
        XmlWritingVisitor(XMLStreamWriter xml) {
            this.xml = xml;
        }

        /**
         * Gets the error that probably occurred. Calling this method does not
         * mean that there is an error.
         *
         * @return The error, if occurred. Otherwise, returns {@code null}.
         */
        XMLStreamException getError() {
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
                xml.writeStartElement("group");
                xml.writeAttribute("name", clusterGroup.getName());
                for (ClusterComponent child : clusterGroup) {
                    child.accept(this);
                    if (this.checkError()) {
                        // Stops at the first failing child; the caller then throws and the partial
                        // document is abandoned.
                        return;
                    }
                }
                xml.writeEndElement();
            }
            catch (XMLStreamException ex) {
                this.error = ex;
            }
        }

        @Override
        public void visit(ClusterItem clusterItem) {
            try {
                // An empty element has no end tag, so the attribute written next attaches to it
                // and the element closes with the next write.
                xml.writeEmptyElement("item");
                xml.writeAttribute("name", clusterItem.getName());
            }
            catch (XMLStreamException ex) {
                this.error = ex;
            }
        }
    }
}
