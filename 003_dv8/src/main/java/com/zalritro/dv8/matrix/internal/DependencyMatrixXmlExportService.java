/*
 * Writes a dependency matrix as namespaced XML to a caller-supplied Writer. save emits a matrix
 * root with the schema version and an optional name, then a variables list in matrix order. It
 * then writes one cell element per list returned by getAllDependencies, with a depend element per
 * dependency giving its type name and weight. saveWithExtension hands the work to the inherited
 * file-based save with the .xml suffix.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;

import java.io.Writer;
import java.nio.file.Path;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class DependencyMatrixXmlExportService extends AbstractDependencyMatrixExportService<String> {

    public static final String SCHEMA_VERSION = "1.0";

    public static final String XMLNS = "http://dv8.zalritro.com/xml/matrix";

    @Override
    public void save(String name, DependencyMatrix<String> matrix, Writer writer) {
        try {
            XMLStreamWriter xml = factory.createXMLStreamWriter(writer);
            // setDefaultNamespace only binds the namespace for the elements that follow; the
            // explicit writeDefaultNamespace below is what writes the xmlns attribute on the root.
            xml.setDefaultNamespace(XMLNS);
            xml.writeStartDocument();
            xml.writeStartElement("matrix");
            xml.writeDefaultNamespace(XMLNS);
            xml.writeAttribute("schema-version", SCHEMA_VERSION);

            // When name is null the root carries no name attribute.
            if (name != null) {
                xml.writeAttribute("name", name);
            }

            xml.writeStartElement("variables");
            for (String var : matrix.getVariables()) {
                xml.writeStartElement("variable");
                xml.writeCharacters(var);
                xml.writeEndElement();
            }
            xml.writeEndElement();

            xml.flush();

            xml.writeStartElement("cells");
            for (List<Dependency<String>> cell : matrix.getAllDependencies()) {
                saveCell(xml, cell);
            }
            xml.writeEndElement();
            xml.writeEndDocument();

            // Neither the stream writer nor the given Writer is closed here, so closing the Writer
            // is left to the caller.
            xml.flush();


        } catch (XMLStreamException ex) {
            // Stream errors are logged and rethrown as a serialization error that carries the
            // cause.
            logger.warn("Unable to export matrix", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.SERIALIZATION_ERROR, ex);
        }
    }

    @Override
    public Path saveWithExtension(String name, DependencyMatrix<String> matrix, Path path){
        return save(FILE_EXTENSION, name, matrix, path);
    }

    /**
     * Source and destination come from the cell's first dependency, so the list must be non-empty
     * and all of its dependencies are written under those indices. For a cell from 1 to 0 holding
     * one co.change of weight 3.0, this writes a cell with src "1" and dest "0" containing one
     * depend with that name and weight "3.0".
     */
    private void saveCell(XMLStreamWriter xml, List<Dependency<String>> cell) throws XMLStreamException {
        Dependency<String> first = cell.iterator().next();
        xml.writeStartElement("cell");
        xml.writeAttribute("src", String.valueOf(first.getSourceIndex()));
        xml.writeAttribute("dest", String.valueOf(first.getTargetIndex()));
        for (Dependency<String> dep : cell) {
            xml.writeStartElement("depend");
            xml.writeAttribute("name", dep.getType().getName());
            xml.writeAttribute("weight", String.valueOf(dep.getWeight()));
            xml.writeEndElement();
        }
        xml.writeEndElement();
        xml.flush();
    }

    // ------------------------------------------------------------------------

    private final XMLOutputFactory factory = XMLOutputFactory.newInstance();

    private static final Logger logger
            = LogManager.getLogger(DependencyMatrixXmlExportService.class);

    private static final String EXTENSION_NAME = "xml";
    private static final String FILE_EXTENSION = ".xml";
}
