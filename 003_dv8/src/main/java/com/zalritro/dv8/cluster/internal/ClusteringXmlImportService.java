/*
 * Reads an XML clustering file by passing it through a StAX reader and unmarshalling it with JAXB
 * straight into a Clustering. The reader factory has DTD support and external entities turned off.
 * The JAXB unmarshaller is built once in the constructor and shared by every call, which is why
 * loading is synchronized. If the JAXB context cannot be built, the constructor throws an
 * INITIALIZATION_ERROR. Failures while loading are logged and rethrown as INVALID_FILE_FORMAT.
 */
package com.zalritro.dv8.cluster.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.cluster.ClusteringImportService;
import com.zalritro.dv8.cluster.ErrorCodeRegistry;
import com.zalritro.dv8.license.Licensed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Service being able to parse XML files with {@link Clustering} structures.
 */
@Service
@Licensed("dv8.core")
public class ClusteringXmlImportService implements ClusteringImportService {

    /**
     * An internal logger
     */
    private static final Logger logger = LogManager.getLogger(ClusteringXmlImportService.class);

    /**
     * Our reusable JAXB unmarshaller.
     */
    private final Unmarshaller unmarshaller;

    /**
     * Reader factory with DTDs and external entities disabled.
     */
    private final XMLInputFactory inputFactory;

    /**
     * Initializes the unmarshaller constructing the {@link JAXBContext}
     */
    public ClusteringXmlImportService() {
        this.inputFactory = XMLInputFactory.newInstance();
        // With DTD support off, a DOCTYPE in the input is not processed, so entity definitions
        // declared in the file are not expanded.
        this.inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        // External entities are refused as well, so parsing never reads content from outside the
        // input stream.
        this.inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            // The context is derived from Clustering's JAXB bindings and is created once per
            // service instance instead of on each load.
            JAXBContext ctx = JAXBContext.newInstance(Clustering.class);
            this.unmarshaller = ctx.createUnmarshaller();
        }
        catch (JAXBException ex) {
            // Thrown from the constructor, so no instance of the service exists without a working
            // unmarshaller.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INITIALIZATION_ERROR, ex);
        }
    }

    /**
     * A JAXB Unmarshaller is not thread-safe, and this one instance is shared, so calls must not
     * overlap.
     */
    @Override
    public synchronized Clustering loadClustering(Path file) {

        try (InputStream in = Files.newInputStream(file)) {
            XMLStreamReader reader = this.inputFactory.createXMLStreamReader(in);
            // Passing the declared type binds the root element to Clustering whatever the
            // element's name, and the result comes wrapped in a JAXBElement.
            JAXBElement<Clustering> jc = this.unmarshaller.unmarshal(reader, Clustering.class);
            return jc.getValue();
        }
        catch (IOException | JAXBException | XMLStreamException ex) {
            logger.error("Failed to import clustering", ex);
            // Open errors, malformed XML and binding errors all map to the same error code.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT, ex);
        }
    }

    @Override
    public String getExtensionName() {
        // Matches the ".xml" suffix that the XML exporter appends.
        return "xml";
    }
}
