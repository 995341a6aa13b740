/*
 * Reads a Minos XML cluster file with a SAX parser and builds a DV8 Clustering tree from it for
 * the import command. loadClustering turns off loading of external entities and external DTDs,
 * gives a Parser handler the empty Clustering, and returns that Clustering once parsing ends. The
 * handler keeps a stack of open groups: each group or item element is added to the group on top of
 * the stack, or to the root when the stack is empty, and groups are pushed on start and popped on
 * end. After the document ends, a lone top-level group named "root" is flattened so its children
 * become top-level entries.
 */
package com.zalritro.dv8.console.minos;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.cluster.ClusterComponent;
import com.zalritro.dv8.cluster.ClusterGroup;
import com.zalritro.dv8.cluster.ClusterItem;
import com.zalritro.dv8.cluster.Clustering;
import com.zalritro.dv8.console.core.cluster.AbstractImportClusteringCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * Command to convert Minos cluster file to DV8 format.
 * <p>
 * This is a {@link AbstractImportClusteringCommand}.
 */
public class ImportClustering extends AbstractImportClusteringCommand {

	private static final Logger logger = LogManager.getLogger(ImportClustering.class);

	@Override
	public String getName() {
		return "minos:convert-cluster";
	}

	@Override
	public String getSimpleName() {
		return "convert-cluster";
	}

	@Override
	protected Clustering loadClustering(Path input) throws IOException {
		try (BufferedReader r = Files.newBufferedReader(input)) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			// keep external entities and DTDs from being resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xml = factory.newSAXParser().getXMLReader();

			Clustering clustering = new Clustering();
			Parser p = new Parser(clustering);
			xml.setContentHandler(p);
			xml.parse(new InputSource(r));
			return clustering;
		} catch (SAXException | ParserConfigurationException e) {
			logger.error("Failed to convert clustering", e);
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.INVALID_FILE_FORMAT, e);
		}
	}

	private static final class Parser extends DefaultHandler {

		private final Clustering root;
		private final Stack<ClusterGroup> context;

		Parser(Clustering root) {
			this.context = new Stack<>();
			this.root = root;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The "cluster" wrapper adds nothing to the tree and, since endElement pops only on
			// "group", leaves the stack unchanged.
			if ("cluster".equals(qName)) {
				return;
			}

			ClusterComponent cls;
			String componentName = attributes.getValue("name");
			switch (qName) {
			case "group":
				cls = new ClusterGroup(componentName);
				break;
			case "item":
				cls = new ClusterItem(componentName);
				break;
			// Any element other than cluster, group or item stops the whole parse, and
			// loadClustering turns this SAXException into INVALID_FILE_FORMAT.
			default:
				logger.error("Invalid element in XML: {}", localName);
				throw new SAXException("Malformed input file");
			}

			// An empty stack means the element sits outside every group, so it becomes a top-level
			// entry and no parent is set on it.
			if (context.isEmpty()) {
				root.add(cls);
			} else {
				ClusterGroup parent = context.peek();
				parent.add(cls);
				cls.setParent(parent);
			}

			// Items are never pushed, so an element nested inside an item is attached to the
			// enclosing group instead.
			if (cls instanceof ClusterGroup) {
				context.push((ClusterGroup) cls);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Popping only on a group end mirrors the push in startElement, which keeps the
			// innermost open group on top of the stack.
			if ("group".equals(qName)) {
				context.pop();
			}
		}

		@Override
		public void endDocument() throws SAXException {
			// For example, a file whose only top-level element is a group named "root" holding
			// items A and B ends as a Clustering with A and B directly at the top, each with its
			// parent cleared to null. With two top-level entries, or with a single item or a group
			// of another name, the tree is left as parsed.
			if (root.size() == 1 && isClusterRoot(root.get(0))) {
				ClusterGroup group = (ClusterGroup) root.get(0);
				root.clear();
				for (ClusterComponent child : group) {
					child.setParent(null);
					root.add(child);
				}
			}
		}

		/**
		 * True only for a group named exactly "root"; an item with that name does not count.
		 */
		private static boolean isClusterRoot(ClusterComponent cls) {
			if ("root".equals(cls.getName()) && cls instanceof ClusterGroup) {
				return true;
			}
			return false;
		}
	}
}
