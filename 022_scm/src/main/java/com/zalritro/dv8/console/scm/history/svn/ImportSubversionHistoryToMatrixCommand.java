/*
 * Converts a Subversion XML log file into a co-change dependency matrix and writes it out. execute
 * reads the options. loadHistoryMatrix then streams the file with StAX, skips the document start
 * and the root element, and unmarshals one log entry at a time with JAXB. Each entry is copied
 * into a HistoryEntry and handed to the inherited processHistoryEntry. Stream, XML and JAXB
 * failures are rethrown as coded exceptions.
 */
package com.zalritro.dv8.console.scm.history.svn;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.scm.history.AbstractImportHistoryToMatrixCommand;
import com.zalritro.dv8.console.scm.history.ErrorCodeRegistry;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.scm.history.HistoryDependencyMatrixBuilder;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.HistoryPath;
import com.zalritro.dv8.scm.history.svn.SubversionLogEntry;
import com.zalritro.dv8.scm.history.svn.SubversionLogPath;
import com.zalritro.dv8.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImportSubversionHistoryToMatrixCommand extends AbstractImportHistoryToMatrixCommand {
    private static final Logger logger = LogManager.getLogger(ImportSubversionHistoryToMatrixCommand.class);
    /**
     * Built once in the constructor and reused for every entry of every loadHistoryMatrix call on
     * this instance.
     */
    protected final Unmarshaller unmarshaller;
    /**
     * Loaded for the parent class, so the "depend.name" key is looked up in that class's bundle.
     */
    private static final ResourceBundle resources = ResourceUtils.bundleFor(AbstractImportHistoryToMatrixCommand.class);

    protected ImportSubversionHistoryToMatrixCommand()  {
        JAXBContext context;
        try {
            context = createXmlContext();
            unmarshaller = context.createUnmarshaller();
        } catch (JAXBException e) {
            // A command cannot be constructed without a working unmarshaller; any JAXB setup
            // failure becomes INITIALIZATION_ERROR.
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INITIALIZATION_ERROR, e);
        }
    }

    private static JAXBContext createXmlContext() throws JAXBException {
        // The context knows only SubversionLogEntry, which is why the cast on the unmarshal result
        // in loadHistoryMatrix holds.
        return JAXBContext.newInstance(SubversionLogEntry.class);
    }

    @Override
    public String getName() {
        return "scm:history:svn:convert-matrix";
    }

    @Override
    public String getSimpleName() {
        return "svn-convert-matrix";
    }

    @Override
    public void execute(Console console, CommandLine args) {
        // When the argument check fails, the command stops before any file is opened.
        if(invalidArgList(console, args)) return;
        Pair<Path, Path> paths = getIOPathsPair(args);
        Path historyPath = paths.getLeft();
        Path outputPath = paths.getRight();
        Pair<OffsetDateTime, OffsetDateTime> dateTimeRange = parseDateTimeRange(args);
        // Defaults to 30 when the option is absent; a value such as "abc" raises
        // INVALID_MAX_COCHANGE_COUNT before any reading starts.
        int maxCochangeCount = 30;
        if(args.hasOption("maxCochangeCount")) {
            try {
                maxCochangeCount = Integer.parseInt(args.getOptionValue("maxCochangeCount"));
            } catch (NumberFormatException e) {
                logger.warn("Invalid maximum cochange count number", e);
                throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_MAX_COCHANGE_COUNT, e);
            }
        }
        // Every co-change recorded by this builder uses this one dependency type, named from the
        // resource bundle.
        HistoryDependencyMatrixBuilder builder = new HistoryDependencyMatrixBuilder(
                new DependencyType(DependencyType.typeId(0, 1, 1),
                        resources.getString("depend.name"),
                        true));
        try {
            loadHistoryMatrix(builder, historyPath, dateTimeRange.getLeft(),
                    dateTimeRange.getRight(), getOptionValidateMatrixPath(args), maxCochangeCount);
            // The matrix is saved only after the whole history file has loaded without error, and
            // the params file only after that.
            saveMatrix(builder, outputPath, console);
            if(args.hasOption("paramsOutputFile")) {
                saveParamsOutput(args);
            }
        } catch (NoSuchFileException e) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.HISTORY_FILE_NOT_FOUND, e, "file", historyPath.toString());
        } catch (IOException | JAXBException e) {
            logger.warn("Unable to import history file", e);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.HISTORY_FILE_READ_ERROR, e);
        }
    }

    void loadHistoryMatrix(HistoryDependencyMatrixBuilder builder, Path historyPath,
                           OffsetDateTime start, OffsetDateTime stop,
                           Optional<DependencyMatrix<String>> validate, double maxCochangeCount) throws IOException, JAXBException {
        // try-with-resources closes the stream even when a coded exception is thrown mid-parse.
        try (InputStream input = Files.newInputStream(historyPath, StandardOpenOption.READ)) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // do not resolve DTDs or external entities from the history file
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLEventReader parser = factory.createXMLEventReader(input);
            // The order matters: startDocument, then the hasNext/unmarshal loop, then endDocument,
            // because each step expects the reader where the previous one left it.
            startDocument(parser);
            while(hasNext(parser)) {
                // Unmarshalling from an event reader consumes one element subtree, so the next
                // loop pass starts after this entry's end tag.
                SubversionLogEntry svnEntry = (SubversionLogEntry) unmarshaller.unmarshal(parser);
                HistoryEntry entry = new HistoryEntry();
                bind(svnEntry, entry);
                processHistoryEntry(entry, builder, start, stop, validate, maxCochangeCount);
            }
            // Only the root's closing tag is checked; any events after it are never read.
            endDocument(parser);
        } catch (XMLStreamException e) {
            logger.warn("Unable to parse History XML file format");
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.HISTORY_INVALID_FILE_FORMAT, e);
        }
    }

    private void bind(SubversionLogEntry svnEntry, HistoryEntry entry) {
        // Revision, date, author and message are copied field for field; each changed path becomes
        // its own HistoryPath.
        entry.setId(svnEntry.getRevision());
        entry.setDate(svnEntry.getDate());
        entry.setCommitter(svnEntry.getAuthor());
        entry.setMessage(svnEntry.getMessage());
        for (SubversionLogPath svnPath : svnEntry.getPaths()) {
            HistoryPath path = new HistoryPath();
            path.setAction(svnPath.getAction());
            path.setType(svnPath.getType());
            path.setPath(svnPath.getPath());
            entry.add(path);
        }
    }


    private void startDocument(XMLEventReader parser) throws XMLStreamException {
        // A file without an XML declaration still starts with a StartDocument event; the check
        // rejects only a reader positioned elsewhere.
        XMLEvent event = parser.nextEvent();
        if(!event.isStartDocument()) {
            logger.warn("Expected to XMLEvent of type StartDocument, but was actually of type {}", event.getClass().getName());
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.HISTORY_INVALID_FILE_FORMAT);
        }
        //XMLInputFactory create XMLEvent: StartDocument, StartElement
        //both of which are not expected by JAXB Unmarshaller
        //so we consume them so that subsequent reads
        //will start with the first log entry
        event = parser.nextEvent();
        if(!event.isStartElement()) {
            logger.warn("Expected to XMLEvent of type StartElement, but was actually of type {}", event.getClass().getName());
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.HISTORY_INVALID_FILE_FORMAT);
        }
    }

    private void endDocument(XMLEventReader parser) throws XMLStreamException {
        XMLEvent event = parser.nextEvent();
        if(!event.isEndElement()) {
            logger.warn("Expected to XMLEvent of type EndElement, but was actually of type {}", event.getClass().getName());
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.HISTORY_INVALID_FILE_FORMAT);
        }
    }

    private boolean hasNext(XMLEventReader parser) throws XMLStreamException {
        //XMLEventReader.peek() can also return XMLEvents of type Characters and EntityReference
        //which we also have to ignore when searching for the EndElement XMLEvent
        //that marks the end of the SVN XML log
        while(parser.peek().isCharacters() || parser.peek().isEntityReference()) {
            parser.nextEvent();
        }
        // Returns false only at an end element, which after the loop is the root's closing tag;
        // any other event, such as the next entry's start tag, means more entries remain.
        return !parser.peek().isEndElement();
    }
}
