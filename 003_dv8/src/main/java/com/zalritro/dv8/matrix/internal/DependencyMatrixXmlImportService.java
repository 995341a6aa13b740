/*
 * Reads a dependency matrix from an XML file by streaming it with StAX and letting JAXB bind each
 * top-level child element. After the document start and root element are consumed, the loop peeks
 * at each child. A variables element creates a new matrix builder holding the processed names and
 * every type in the supplied map. A cells element, accepted only once a builder exists, streams
 * each cell's dependencies into that builder. Any other child, or any I/O, stream or binding
 * failure, ends in an invalid-format error.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.LicenseEnforcementAspect;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.CustomDependencyTypeFactory;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.DependencyMatrixImportService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;
import com.zalritro.dv8.naming.NameProcessingService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * A DependencyMatrixImportService that reads matrices in XML format
 */
@Service
@Licensed("dv8.core")
public class DependencyMatrixXmlImportService implements DependencyMatrixImportService<String> {

    private static final Logger logger = LogManager.getLogger(DependencyMatrixXmlImportService.class);
    private final XMLInputFactory xmlFactory;
    /**
     * Created once in the constructor and reused by every load call on this instance.
     */
    private final Unmarshaller unmarshaller;
    private final NameProcessingService nameProcessors;

    public DependencyMatrixXmlImportService(NameProcessingService nameProcessors) {
        this.nameProcessors = nameProcessors;
        this.xmlFactory = XMLInputFactory.newInstance();
        // no DTDs or external entities in matrix files
        this.xmlFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        this.xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // The context knows only the variable-list and cell classes, so those are the only
            // types the unmarshal calls below can bind; a failure here stops construction with an
            // initialization error.
            JAXBContext context = JAXBContext.newInstance(XmlVariableList.class, XmlDependencyCell.class);
            this.unmarshaller = context.createUnmarshaller();
        } catch (JAXBException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INITIALIZATION_ERROR, ex);
        }
    }

    @Override
    public DependencyMatrix<String> loadDependencyMatrix(Path file, Map<String, DependencyType> dependTypeMap) {
        // Without custom types, a dependency type name that is not in the map aborts the import.
        return loadDependencyMatrix(file, dependTypeMap, false);
    }

    /**
     * When customType is true, dependTypeMap must be mutable, because newly created types are put
     * into it and the caller sees them after the call.
     */
    public DependencyMatrix<String> loadDependencyMatrix(Path file, Map<String, DependencyType> dependTypeMap, boolean customType) {

        try (InputStream is = Files.newInputStream(file, StandardOpenOption.READ)) {
            XMLEventReader parser = xmlFactory.createXMLEventReader(is);
            // Consumes the document start and the root start tag, so the loop sees only the root's
            // children.
            startDocument(parser);

            DependencyMatrixBuilder<String> matrixBuilder = null;
            XMLEvent event;
            while ((hasNext(parser))) {

                boolean handled = false;

                // The event is peeked rather than consumed because the unmarshaller must begin at
                // the start tag itself in order to bind the element.
                event = parser.peek();
                if (event.isStartElement()) {

                    StartElement elem = event.asStartElement();
                    String tagName = elem.getName().getLocalPart();

                    if ("variables".equals(tagName)) {

                        handled = true;
                        // This form of unmarshal reads through the element's matching end tag,
                        // which leaves the reader at the next sibling.
                        XmlVariableList vars = unmarshaller.unmarshal(parser, XmlVariableList.class).getValue();
                        matrixBuilder = createMatrixBuilder(vars, dependTypeMap);

                    } else if ("cells".equals(tagName) && matrixBuilder != null) {

                        handled = true;
                        processCells(parser, matrixBuilder, dependTypeMap, customType);
                    }
                }
                // This is reached for an unknown tag, for cells before any variables element, or
                // for a non-text event such as an XML comment, since hasNext skips only character
                // and entity-reference events.
                if (!handled) {
                    logger.warn("Unexpected XML event: {}", event);
                    throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
                }
            }
            // Only checks that the next event is an end tag; the end-of-document event is not
            // read.
            endDocument(parser);
            return matrixBuilder.build();

        } catch (IOException | XMLStreamException | JAXBException ex) {
            logger.warn("Failed to import matrix from XML file", ex);
            // Checked parse failures are wrapped with their cause, so all three kinds are reported
            // to callers under one error code.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex);
        }
    }

    @Override
    public DependencyMatrix<String> loadDependencyMatrixWithCustomType(Path file, Map<String, DependencyType> dependTypeMap) {
        return loadDependencyMatrix(file, dependTypeMap, true);
    }

    @Override
    public String getExtensionName() {
        return "xml";
    }

    /**
     * Streams cell elements until the closing cells tag. That end event is left unread, so the
     * caller's loop stops there and endDocument consumes it; elements after cells are never
     * reached.
     */
    private void processCells(XMLEventReader parser, DependencyMatrixBuilder<String> builder, Map<String, DependencyType> dependTypeMap, boolean customType) throws XMLStreamException, JAXBException {

        // skip past the <cells> element
        parser.nextEvent();

        // The factory is seeded with the number of custom types already in the map, so a fresh
        // factory on each call still accounts for types added by earlier imports that reused the
        // same map.
        int count = CustomDependencyTypeFactory.countOfCustomDependency(dependTypeMap.values());
        CustomDependencyTypeFactory typeFactory = new CustomDependencyTypeFactory(count);

        while (hasNext(parser)) {

            XmlDependencyCell cell = unmarshaller.unmarshal(parser, XmlDependencyCell.class).getValue();
            DependencyType depType;
            for (XmlDependency dep : cell) {
                depType = dependTypeMap.get(dep.getType());
                if (depType == null) {
                    if(!customType) {
                        logger.info("Found un-mapped dependency type: {}", dep.getType());
                        throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNMAPPED_DEPENDENCY_TYPES, "types", dep.getType());
                    } else {
                        // The new type goes into the map so that later cells with the same name
                        // reuse it instead of creating a second one, and into the builder so the
                        // matrix knows the type.
                        depType = typeFactory.newType(dep.getType());
                        dependTypeMap.put(dep.getType(), depType);
                        builder.addDependencyType(depType);
                    }
                }
                // All dependencies of one cell share the cell's source and target indices, and
                // each keeps its own type and weight.
                builder.addDependency(cell.getSourceIndex(), cell.getTargetIndex(), depType, dep.getWeight());
            }
        }
    }

    /**
     * Rejects an empty variable list, sizes the builder to the variable count, and registers every
     * mapped type even if no cell uses it.
     */
    private DependencyMatrixBuilder<String> createMatrixBuilder(XmlVariableList vars, Map<String, DependencyType> dependTypeMap) {
        if (vars.size() == 0) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.MATRIX_SIZE_ZERO);
        }
        DependencyMatrixBuilder<String> builder = new UnorderedDependencyMatrixBuilder<>(vars.size());
        for (String v : vars) {
            builder.addVariable(nameProcessors.preProcess(v));
        }
        for(Map.Entry<String, DependencyType> entry : dependTypeMap.entrySet()) {
            builder.addDependencyType(entry.getValue());
        }
        return builder;
    }

    private void startDocument(XMLEventReader parser) throws XMLStreamException {
        // document start
        XMLEvent event = parser.nextEvent();
        if (!event.isStartDocument()) {
            logger.warn("Expected to XMLEvent of type StartDocument, but was actually of type {}", event.getClass().getName());
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
        }

        // root element
        event = parser.nextEvent();
        if (!event.isStartElement()) {
            logger.warn("Expected to XMLEvent of type StartElement, but was actually of type {}", event.getClass().getName());
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
        }
    }

    private void endDocument(XMLEventReader parser) throws XMLStreamException {
        XMLEvent event = parser.nextEvent();
        if (!event.isEndElement()) {
            logger.warn("Expected to XMLEvent of type EndElement, but was actually of type {}", event.getClass().getName());
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
        }
    }

    /**
     * Skips text, including whitespace between tags, and entity references, then reports whether
     * another child remains; any end tag counts as the end of the current list.
     */
    private boolean hasNext(XMLEventReader parser) throws XMLStreamException {
        while (parser.peek().isCharacters() || parser.peek().isEntityReference()) {
            parser.nextEvent();
        }
        return !parser.peek().isEndElement();
    }
}
