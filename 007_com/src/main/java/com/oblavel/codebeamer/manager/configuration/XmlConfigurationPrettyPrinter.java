/*
 * Reformats an XML string. It parses the text with a DOM parser that does not fetch external DTDs
 * or entities, strips every comment node and serializes the document again with the Xerces
 * XMLSerializer. The output is indented by four spaces, has no XML declaration, wraps at 300
 * characters and is written as UTF-8. Malformed input surfaces from print as a SAXException.
 */
package com.oblavel.codebeamer.manager.configuration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlConfigurationPrettyPrinter {
	public String print(final String input) throws IOException, SAXException, ParserConfigurationException, XPathExpressionException {
		// A new factory and builder are made on each call, so the printer keeps no state between
		// calls.
		Document doc = parseXmlWithoutComment(input, createFactory().newDocumentBuilder());

		return serialize(doc, createFormatter(doc));
	}

	private String serialize(final Document doc, final OutputFormat format) throws IOException {
		Writer stringWriter = new StringWriter();

		XMLSerializer serializer = new XMLSerializer(stringWriter, format);
		serializer.serialize(doc);

		return stringWriter.toString();
	}

	private OutputFormat createFormatter(final Document doc) {
		OutputFormat format = new OutputFormat(doc);
		format.setIndenting(true);
		format.setIndent(4);
		format.setOmitXMLDeclaration(true);
		format.setLineWidth(300);
		// With space preservation off, the serializer may drop and re-indent whitespace between
		// elements, so the input's layout is not kept.
		format.setPreserveSpace(false);
		format.setEncoding(StandardCharsets.UTF_8.name());

		return format;
	}

	private Document parseXmlWithoutComment(final String input, final DocumentBuilder documentBuilder) throws XPathExpressionException, SAXException, IOException {
		final Document parsed = documentBuilder.parse(new InputSource(new StringReader(input)));

		return removeComments(parsed);
	}

	private DocumentBuilderFactory createFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Whitespace text nodes are kept while parsing; the formatter then decides the output
		// layout.
		factory.setIgnoringElementContentWhitespace(false);
		// Prevents loading external DTDs and resolving external entities
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		return factory;
	}

	private Document removeComments(final Document doc) throws XPathExpressionException {
		XPath xPath = XPathFactory.newInstance().newXPath();
		// //comment() selects comment nodes at any depth, including those outside the root
		// element.
		NodeList nodeList = (NodeList) xPath.compile("//comment()").evaluate(doc, XPathConstants.NODESET);

		// Walks from the last match to the first, removing each comment from its own parent; with
		// no comments the list is empty and the document comes back unchanged.
		for (int i = nodeList.getLength() - 1; i >= 0; i--) {
			nodeList.item(i).getParentNode().removeChild(nodeList.item(i));
		}

		return doc;
	}
}
