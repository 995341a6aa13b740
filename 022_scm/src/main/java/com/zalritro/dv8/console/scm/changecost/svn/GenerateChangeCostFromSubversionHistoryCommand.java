/*
 * Builds a change-cost report from a Subversion XML commit log. The constructor prepares one JAXB
 * unmarshaller, and execute gathers the command-line options as the git variants do.
 * loadHistoryEntries streams the XML with StAX, unmarshalling one entry element at a time and
 * copying it into a HistoryEntry through bind. startDocument, hasNext and endDocument walk the
 * event stream around those entries and must run in that order on the same reader. The resulting
 * list goes, with the filters, to the inherited ChangeCostService.
 */
package com.zalritro.dv8.console.scm.changecost.svn;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.console.scm.changecost.AbstractGenerateChangeCostCommand;
import com.zalritro.dv8.console.scm.changecost.ErrorCodeRegistry;
import com.zalritro.dv8.console.scm.history.svn.ImportSubversionHistoryToMatrixCommand;
import com.zalritro.dv8.io.Console;
import com.zalritro.dv8.scm.history.HistoryEntry;
import com.zalritro.dv8.scm.history.HistoryPath;
import com.zalritro.dv8.scm.history.svn.SubversionLogEntry;
import com.zalritro.dv8.scm.history.svn.SubversionLogPath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Concrete implementation of ChangeSpace command for SVN xml commit-log
 * repositories
 */
public class GenerateChangeCostFromSubversionHistoryCommand extends AbstractGenerateChangeCostCommand {

    private static final Logger logger = LogManager.getLogger(ImportSubversionHistoryToMatrixCommand.class);

    /**
     * Created once per instance from a context bound to SubversionLogEntry, and shared by every
     * loadHistoryEntries call on that instance.
     */
    protected final Unmarshaller unmarshaller;

    /**
     * A JAXB setup failure becomes INITIALIZATION_ERROR, so construction either fails or leaves
     * unmarshaller set.
     */
    protected GenerateChangeCostFromSubversionHistoryCommand() {
        try {
            final JAXBContext context = createXmlContext();
            this.unmarshaller = context.createUnmarshaller();
        } catch (final JAXBException ex) {
          throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INITIALIZATION_ERROR, ex);
        }
    }

    private static JAXBContext createXmlContext() throws JAXBException {
        return JAXBContext.newInstance(SubversionLogEntry.class);
    }

    @Override
    public String getName() {
        return "scm:history:svntxt:change-cost";
    }

    @Override
    public String getSimpleName() {
        return "svn-change-cost";
    }

    @Override
    public void execute(final Console console, final CommandLine args) {
        if (invalidArgList(console, args)) {
            return;
        }

        // Defaults to 30. A non-numeric value raises INVALID_MAX_COCHANGE_COUNT from the history
        // registry, while the other errors here use this package's registry.
        int maxCochangeCount = 30;
          if (args.hasOption("maxCochangeCount")) {
        try {
          maxCochangeCount = Integer.parseInt(args.getOptionValue("maxCochangeCount"));
        } catch (NumberFormatException ex) {
          throw DeviateExceptionBuilder.build(com.zalritro.dv8.console.scm.history.ErrorCodeRegistry.INVALID_MAX_COCHANGE_COUNT, ex);
        }
           }

        final Pair<Path, Path> entry = getIOPathsPair(args);
        final Path historyPath = entry.getLeft();
        final Path outputPath = entry.getRight();
        final Pair<OffsetDateTime, OffsetDateTime> dateTimeRange = parseDateTimeRange(args);
        final String regex = getRegex(args);

        final Path targetIssueCsv = getTargetIssueCsvPath(args);
        final Set<String> issues = getIssueSet(targetIssueCsv);

        // A missing history file becomes HISTORY_FILE_NOT_FOUND with its path. Other I/O,
        // number-format and JAXB failures, from loading or from the calculation, are logged and
        // rethrown as CHANGECOST_FILE_READ_ERROR.
        try {
            final List<HistoryEntry> entries = loadHistoryEntries(historyPath);
            changeCostService.calculateChangeCost(dateTimeRange.getLeft(), dateTimeRange.getRight(), regex,
                    outputPath,
                    entries, issues, maxCochangeCount);
        } catch (final NoSuchFileException ex) {
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.HISTORY_FILE_NOT_FOUND,
                    ex, "file", historyPath.toString());

        } catch (final IOException | NumberFormatException | JAXBException ex) {
            logger.warn("Unable to generate change file", ex);
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.CHANGECOST_FILE_READ_ERROR, ex);
        }
    }

    /**
     * Returns the entries in file order. The input must be one root element whose children are
     * entries, such as <root> <entry>…</entry> <entry>…</entry> </root>. startDocument consumes
     * the document start and <root>, each loop pass unmarshals one child, hasNext stops at
     * </root>, and endDocument consumes it. Malformed XML becomes LOG_INVALID_FILE_FORMAT.
     */
    @SneakyThrows
    List<HistoryEntry> loadHistoryEntries(final Path historyPath) throws IOException, JAXBException {
        final List<HistoryEntry> historyEntries = new LinkedList<>();
        try (final InputStream input = Files.newInputStream(historyPath, StandardOpenOption.READ)) {
            final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // Do not resolve DTDs or external entities from the input file
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            final XMLEventReader parser = xmlInputFactory.createXMLEventReader(input);

            startDocument(parser);
            while (hasNext(parser)) {
                // The unmarshaller reads from the current start tag through its matching end tag,
                // which leaves the reader ready for the next hasNext check. The cast requires
                // every child to map to SubversionLogEntry.
                final SubversionLogEntry svnEntry = (SubversionLogEntry) this.unmarshaller.unmarshal(parser);
                HistoryEntry entry = new HistoryEntry();
                bind(svnEntry, entry);
                historyEntries.add(entry);
            }
            endDocument(parser);
        } catch (final XMLStreamException ex) {
            logger.warn("Unable to parse History XML file format");
            throw DeviateExceptionBuilder.build(ErrorCodeRegistry.LOG_INVALID_FILE_FORMAT, ex);
        }
        return historyEntries;
    }

    /**
     * Copies revision, date, author and message, lowercasing the message just as getIssueSet
     * lowercases issue ids. It then adds one HistoryPath per SubversionLogPath, in list order.
     */
    private void bind(SubversionLogEntry svnEntry, HistoryEntry entry) {
        entry.setId(svnEntry.getRevision());
        entry.setDate(svnEntry.getDate());
        entry.setCommitter(svnEntry.getAuthor());
        entry.setMessage(svnEntry.getMessage().toLowerCase());

        for (SubversionLogPath svnPath : svnEntry.getPaths()) {
            HistoryPath path = new HistoryPath();
            path.setAction(svnPath.getAction());
            path.setType(svnPath.getType());
            path.setPath(svnPath.getPath());
            entry.add(path);
        }
    }

    /**
     * The first event must be the document start and the second the root start element. Anything
     * else is logged with the event's class and raised as LOG_INVALID_FILE_FORMAT.
     */
    private void startDocument(final XMLEventReader parser) throws XMLStreamException {
        XMLEvent event = parser.nextEvent();
        if (!event.isStartDocument()) {
            logger.warn("Expected to XMLEvent of type StartDocument, but was actually of type {}",
                    event.getClass().getName());
          throw DeviateExceptionBuilder.build(ErrorCodeRegistry.LOG_INVALID_FILE_FORMAT);
        }

        event = parser.nextEvent();
        if (!event.isStartElement()) {
            logger.warn("Expected to XMLEvent of type StartElement, but was actually of type {}",
                    event.getClass().getName());
          throw DeviateExceptionBuilder.build(ErrorCodeRegistry.LOG_INVALID_FILE_FORMAT);
        }
    }

    /**
     * Consumes the closing root tag that stopped the loop. Events after it, such as the document
     * end, are not read.
     */
    private void endDocument(final XMLEventReader parser) throws XMLStreamException {
        XMLEvent event = parser.nextEvent();
        if (!event.isEndElement()) {
            logger.warn("Expected to XMLEvent of type EndElement, but was actually of type {}",
                    event.getClass().getName());
          throw DeviateExceptionBuilder.build(ErrorCodeRegistry.LOG_INVALID_FILE_FORMAT);
        }
    }

    /**
     * Whitespace and entity references between entries are consumed, so the peeked event is either
     * the next entry's start tag or the root's end tag. For example, after an entry the newline is
     * skipped and </root> makes this return false.
     */
    private boolean hasNext(final XMLEventReader parser) throws XMLStreamException {
        // Skip character and entity reference events, then check whether the
        // next event closes the enclosing element
        while (parser.peek().isCharacters() || parser.peek().isEntityReference())
            parser.nextEvent();

        return !parser.peek().isEndElement();
    }

}
