/*
 * Converts a Cytoscape XML graph into a dependency matrix whose variables are strings. The file is
 * read with a StAX event reader, and each child of the root element is unmarshalled by JAXB into a
 * node, an edge or an attribute element, which is ignored. While the file streams, nodes are
 * collected as variables and edges as placeholders keyed by node id. Only after the root element
 * closes are variables numbered, types registered and edges turned into matrix entries in the
 * builder. The name processing service must be set before loading any file that contains nodes.
 */
package com.zalritro.dv8.console.cytoscape;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.matrix.CustomDependencyTypeFactory;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixImportService;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.internal.UnorderedDependencyMatrixBuilder;
import com.zalritro.dv8.naming.NameProcessingService;
import com.zalritro.dv8.scm.cytoscape.model.AttributeElement;
import com.zalritro.dv8.scm.cytoscape.model.GraphEdge;
import com.zalritro.dv8.scm.cytoscape.model.GraphNode;

import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DependencyMatrixCytoscapeImportService implements DependencyMatrixImportService<String> {
    private static final Logger logger = LogManager.getLogger(DependencyMatrixCytoscapeImportService.class);

    private static final String LONG_NAME_ATTRIBUTE = "longName";
    /**
     * Edge attribute whose value lists one or more dependency type names joined by
     * EDGE_TYPE_SEPARATOR, for example "call, use".
     */
    private static final String EDGE_TYPE_ATTRIBUTE = "dependency kind";
    private static final String EDGE_TYPE_SEPARATOR = ", ";

    
    /**
     * Created once in the constructor and reused by every load on this instance; each unmarshal
     * call consumes one whole element from the event reader it is given.
     */
    protected final Unmarshaller unmarshaller;
    /**
     * Set through setNameProcessors; processNode calls it for every node, so it must be in place
     * before a file with nodes is loaded.
     */
    protected NameProcessingService nameProcessors;

    /**
     * Builds the JAXB context for the three element classes; a failure surfaces as
     * INITIALIZATION_ERROR instead of a checked exception.
     */
    public DependencyMatrixCytoscapeImportService() {
        try {
            JAXBContext context = createXmlContext();
            this.unmarshaller = context.createUnmarshaller();
        } catch (JAXBException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INITIALIZATION_ERROR, ex);
        }
    }

    @Override
    public DependencyMatrix<String> loadDependencyMatrix(Path inputPath, Map<String, DependencyType> dependTypeMap) {
        return loadDependencyMatrix(inputPath, dependTypeMap, false);
    }

    @Override
    public DependencyMatrix<String> loadDependencyMatrixWithCustomType(Path path, Map<String, DependencyType> dependTypeMap) {
        return loadDependencyMatrix(path, dependTypeMap, true);
    }

    @Override
    public String getExtensionName() {
        return "xml";
    }

    /**
     * Maps I/O failures to error codes: a missing file reports its path under FILE_ARG, and any
     * other IOException or JAXBException becomes FILE_READ_ERROR.
     */
    private DependencyMatrix<String> loadDependencyMatrix(Path inputPath, Map<String, DependencyType> dependTypeMap,
                                                           boolean customType) {
        try {
            return loadMatrix(inputPath, dependTypeMap, customType);
        } catch (NoSuchFileException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_NOT_FOUND, ex,
                                                ErrorCodeRegistry.FILE_ARG, inputPath.toString());
        } catch (IOException | JAXBException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.FILE_READ_ERROR, ex);
        }
    }

    private DependencyMatrix<String> loadMatrix(Path inputPath, Map<String, DependencyType> dependTypeMap, boolean customType)
            throws IOException, JAXBException {
        try (InputStream input = Files.newInputStream(inputPath, StandardOpenOption.READ)) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // With DTD support and external entities turned off, parsing never reads DTDs or
            // resolves external entities named in the input.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader parser = factory.createXMLEventReader(input);
            return load(parser, dependTypeMap, customType);
        } catch (XMLStreamException | UnmarshalException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex);
        }
    }

    private DependencyMatrix<String> load(XMLEventReader parser, Map<String, DependencyType> dependTypeMap,
                                          boolean customType) throws XMLStreamException, JAXBException {
        // LinkedHashMap keeps node ids in first-seen order, which fixes each variable's matrix
        // index; a repeated id replaces the name but keeps its first position.
        Map<String, String> variables = new LinkedHashMap<>();
        // Edges are buffered because matrix indices are only assigned once every node has been
        // read.
        List<EdgePlaceholder> edges = new ArrayList<>();

        // The factory is built from the count of custom types the map already holds, and
        // processEdge stores each type it creates back into that map.
        int count = CustomDependencyTypeFactory.countOfCustomDependency(dependTypeMap.values());
        CustomDependencyTypeFactory typeFactory = new CustomDependencyTypeFactory(count);

        // Consumes the document start and the root start element, so each unmarshal call below
        // sees one child element; endDocument then consumes the root's end tag.
        startDocument(parser);
        while (hasNext(parser)) {
            Object object = this.unmarshaller.unmarshal(parser);
            processElement(object, variables, edges, dependTypeMap, typeFactory, customType);
        }
        endDocument(parser);

        UnorderedDependencyMatrixBuilder<String> builder = UnorderedDependencyMatrixBuilder.create(variables.size());

        // Indices follow variable order: for nodes n1 then n2, n1 gets 0 and n2 gets 1, and each
        // edge is resolved to these numbers.
        TObjectIntMap<String> nameIdMap = new TObjectIntHashMap<>();
        int i = 0;
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            builder.addVariable(entry.getValue());
            nameIdMap.put(entry.getKey(), i);
            i++;
        }

        // Types are added after streaming so that those created for custom kinds during
        // processEdge are included.
        for (DependencyType depType : dependTypeMap.values()) {
            builder.addDependencyType(depType);
        }

        // processEdge kept only edges whose two ids are in variables, so each lookup finds a real
        // index rather than the map's no-entry value.
        for (EdgePlaceholder e : edges) {
            int source = nameIdMap.get(e.getSourceId());
            int target = nameIdMap.get(e.getTargetId());
            builder.addDependency(source, target, e.getType());
        }
        return builder.build();
    }

    private void startDocument(XMLEventReader parser) throws XMLStreamException {
        XMLEvent event = parser.nextEvent();
        if (!event.isStartDocument()) {
            logger.warn("Expected to XMLEvent of type StartDocument, but was actually of type {}", event.getClass().getName());
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
        }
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
     * Skips whitespace text and entity references between elements, then reports whether another
     * element follows; the root's end tag ends the loop and is left for endDocument.
     */
    private boolean hasNext(XMLEventReader parser) throws XMLStreamException {
        while (parser.peek().isCharacters() || parser.peek().isEntityReference()) {
            parser.nextEvent();
        }
        return !parser.peek().isEndElement();
    }

    /**
     * Dispatches on the unmarshalled class; any class other than the three known ones aborts the
     * load with INVALID_FILE_FORMAT.
     */
    private void processElement(Object elem, Map<String, String> variables, List<EdgePlaceholder> edges,
                                Map<String, DependencyType> dependTypeMap, CustomDependencyTypeFactory typeFactory,
                                boolean customType) throws JAXBException, XMLStreamException {
        if (elem instanceof GraphNode) {
            processNode((GraphNode)elem, variables);
        } else if (elem instanceof GraphEdge) {
            processEdge((GraphEdge)elem, variables, edges, dependTypeMap, typeFactory, customType);
        } else if (elem instanceof AttributeElement) {
            // ignored
        } else {
            logger.warn("Unexpected element in source: {}", elem);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
        }
    }

    /**
     * A node becomes a variable under its id, named by its longName attribute after
     * pre-processing. A pre-processing failure becomes INVALID_FILE_FORMAT; an empty result drops
     * the node, and any edge touching it is then dropped too.
     */
    private void processNode(GraphNode elem, Map<String, String> variables) {
        String name = elem.getAttribute(LONG_NAME_ATTRIBUTE).getValue();
        try {
            name = nameProcessors.preProcess(name);
        } catch (DeviateException ex) {
            logger.warn("Unable to pre-process variable name: '{}'", elem.getAttribute(LONG_NAME_ATTRIBUTE).getValue(), ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT);
        }
        if (!StringUtils.isNotEmpty(name))
            return;

        variables.put(elem.getId(), name);
    }

    /**
     * An edge is kept only if both endpoints were already read as variables, so an edge that
     * appears before its nodes in the file is silently skipped.
     */
    private void processEdge(GraphEdge elem, Map<String, String> variables, List<EdgePlaceholder> edges,
                             Map<String, DependencyType> dependTypeMap, CustomDependencyTypeFactory typeFactory,
                             boolean customType) {
        String sourceId = elem.getSource();
        String targetId = elem.getTarget();
        if (!(variables.containsKey(sourceId) && variables.containsKey(targetId))) {
            return;
        }

        // One edge yields one placeholder per listed type: "call, use" splits into "call" and
        // "use", giving two dependencies between the same pair of ids.
        String typeList = elem.getAttribute(EDGE_TYPE_ATTRIBUTE).getValue();
        for (String typeName : StringUtils.splitByWholeSeparator(typeList, EDGE_TYPE_SEPARATOR)) {
            DependencyType type = dependTypeMap.get(typeName);
            if (type == null) {
                if (customType) {
                    // Putting the new type into dependTypeMap lets later edges reuse it and lets
                    // load register it with the builder.
                    type = typeFactory.newType(typeName);
                    dependTypeMap.put(typeName, type);
                } else {
                    logger.info("Found un-mapped dependency type: {}", typeName);
                    throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNMAPPED_DEPENDENCY_TYPE,
                                                        ErrorCodeRegistry.DEPENDENCY_TYPE_ARG, typeName);
                }
            }
            edges.add(new EdgePlaceholder(sourceId, targetId, type));
        }
    }

    private static JAXBContext createXmlContext() throws JAXBException {
        return JAXBContext.newInstance(GraphNode.class, GraphEdge.class, AttributeElement.class);
    }

    public void setNameProcessors(NameProcessingService nameProcessors) {
        this.nameProcessors = nameProcessors;
    }

    /**
     * Holds an edge by node ids until the ids can be turned into matrix indices.
     */
    private static class EdgePlaceholder {
        private final String sourceId;
        private final String targetId;
        private final DependencyType type;

        EdgePlaceholder(String sourceId, String targetId, DependencyType type) {
            this.sourceId = sourceId;
            this.targetId = targetId;
            this.type = type;
        }

        String getSourceId() {
            return sourceId;
        }

        String getTargetId() {
            return targetId;
        }

        DependencyType getType() {
            return type;
        }
    }
}
