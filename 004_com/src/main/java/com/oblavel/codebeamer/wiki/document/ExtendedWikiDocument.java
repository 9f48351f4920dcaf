/*
 * Converts a tree of ExtendedElement sections to and from XML and renders it as HTML. read()
 * parses a "document" root and keeps its original-doc-id. Each nested "element" node becomes an
 * element whose children mirror the nesting, and write() builds the same shape back through
 * writeElements(). The top-level list in elements is the start point for getAllElements(), the
 * list-style preview and the full HTML rendering, and each of these recurses through
 * getChildren().
 */
package com.oblavel.codebeamer.wiki.document;

import com.oblavel.codebeamer.utils.Base64;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExtendedWikiDocument implements Serializable {
	private final static String ELEMENT = "element";
	private final static String NAME = "name";
	private final static String MARKUP = "markup";
	private final static String COMMENT = "comment";
	private final static String ATTACHMENT = "attachment";
	/**
	 * Shared by all instances and fetched once when the class loads; renderToHtml uses it to turn
	 * each element's markup into HTML.
	 */
	private static final WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();
	
	private Integer originalDocumentId;
	private List<ExtendedElement> elements = new ArrayList<ExtendedElement>();

	public ExtendedWikiDocument() {
	}

	/**
	 * Parses at once, so reading or parsing failures propagate out of the constructor.
	 */
	public ExtendedWikiDocument(Reader reader) throws SAXException, IOException {
		read(reader);
	}

	public Integer getOriginalDocumentId() {
		return originalDocumentId;
	}

	public void write(Writer writer) {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("document");
			doc.appendChild(rootElement);
			// The attribute is left out when no id is held, and read() then leaves the id null.
			if (originalDocumentId != null) {
				rootElement.setAttribute("original-doc-id", originalDocumentId.toString());
			}

			writeElements(rootElement, getElements());

			Common.writeElementToXmlFile(rootElement, writer);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	protected void writeElements(Element rootElement, List<ExtendedElement> elementsToWrite) {
		Document doc = rootElement.getOwnerDocument();

		for (ExtendedElement element : elementsToWrite) {
			Element el = doc.createElement(ELEMENT);
			rootElement.appendChild(el);
			// Each non-null property becomes an XML attribute of the element node, which
			// processAttributes() reads back into the property map.
			for (Object key : element.getProperties().keySet()) {
				Object value = element.getProperties().get(key);
				if (value != null) {
					el.setAttribute(String.valueOf(key), String.valueOf(value));
				}
			}

			// Name and markup are always written as child nodes, and comments and attachments
			// follow in list order. Children are written last as nested element nodes, so the
			// hierarchy is kept.
			Element name = doc.createElement(NAME);
			name.appendChild(doc.createTextNode(element.getName()));
			el.appendChild(name);

			Element markup = doc.createElement(MARKUP);
			markup.appendChild(doc.createTextNode(element.getMarkup()));
			el.appendChild(markup);

			for (ExtendedComment comment : element.getComments()) {
				Element cmt = doc.createElement(COMMENT);
				cmt.appendChild(doc.createTextNode(comment.getText()));
				el.appendChild(cmt);
			}

			for (ExtendedElementAttachment attachment : element.getAttachments()) {
				Element att = doc.createElement(ATTACHMENT);
				byte[] data = attachment.getData();
				// An attachment with null or empty data is still written as an empty node; read
				// skips such nodes because their trimmed text is null.
				if (data != null && data.length > 0) {
					att.appendChild(doc.createTextNode(Base64.encode(data)));
				}
				el.appendChild(att);
			}

			writeElements(el, element.getChildren());
		}
	}

	protected void read(Reader reader) throws SAXException, IOException {
		Element root = Common.getXmlRootElement(reader);
		try {
			// trimToNull turns a blank attribute into null, so Integer.valueOf throws and the
			// exception is caught, as for a non-numeric value; in both cases originalDocumentId
			// stays null.
			this.originalDocumentId = Integer.valueOf(StringUtils.trimToNull(root.getAttribute("original-doc-id")));
		} catch (Exception ex) {
			//ignore
		}

		// The root is passed with no parent at level 0, so only its direct element children become
		// top-level entries.
		readNode(root, null, 0);
	}

	protected void processAttributes(Node node, ExtendedElement element) {
		NamedNodeMap atts = node.getAttributes();
		if (atts != null) {
			for (int i = 0; i < atts.getLength(); ++i) {
				Node attr = atts.item(i);
				String attrName = attr.getNodeName();
				// Blank values are dropped, so id="  " leaves getId() returning null.
				String value = StringUtils.trimToNull(attr.getNodeValue());
				if (value != null) {
					element.getProperties().put(attrName, value);
				}
			}
		}
	}

	protected void processElement(Node node, ExtendedElement element, int level) {
		processAttributes(node, element);

		NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); ++j) {
			Node n = children.item(j);
			String nodeName = n.getNodeName();

			// A nested element node becomes a child through getChildren().add(), which also sets
			// its parent, and is filled recursively before the next sibling node is looked at.
			if (ELEMENT.equals(nodeName)) {
				ExtendedElement subElement = new ExtendedElement();
				element.getChildren().add(subElement);
				processElement(n, subElement, level + 1);
			} else if (NAME.equals(nodeName)) {
				// Repeated name or markup nodes overwrite each other, so the last one wins; if the
				// node is missing, the field stays null.
				element.setName(StringUtils.trimToEmpty(n.getTextContent()));
			} else if (MARKUP.equals(nodeName)) {
				element.setMarkup(StringUtils.trimToEmpty(n.getTextContent()));
			} else if (COMMENT.equals(nodeName)) {
				String comment = StringUtils.trimToNull(n.getTextContent());
				if (comment != null) {
					// Comments that are blank after trimming are skipped.
					element.getComments().add(new ExtendedComment(comment));
				}
			} else if (ATTACHMENT.equals(nodeName)) {
				String attachment = StringUtils.trimToNull(n.getTextContent());
				if (attachment != null) {
					byte[] data = Base64.decode(attachment);
					NamedNodeMap attrs = n.getAttributes();	
					Node name = attrs.getNamedItem("name");
					// The node's name attribute, or an empty string when it is absent, is passed
					// as the type, so it becomes the suffix after the checksum in the attachment
					// name.
					String attachmentName = name == null ? null : name.getNodeValue();
					element.getAttachments().add(new ExtendedElementAttachment(data, StringUtils.defaultString(attachmentName)));
				}
			}
		}
	}

	protected void readNode(Node node, ExtendedElement parent, int level) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); ++i) {
			Node subNode = list.item(i);

			String subNodeName = subNode.getNodeName();
			// Only nodes named element are taken; whitespace text and other nodes between them are
			// ignored.
			if (ELEMENT.equals(subNodeName)) {
				ExtendedElement element = new ExtendedElement();
				processElement(subNode, element, level);
				elements.add(element);
			}
		}
	}

	public List<ExtendedElement> getElements() {
		return elements;
	}

	/**
	 * Adds elements depth-first in pre-order: A with children B and C, where B has child D, yields
	 * A, B, D, C.
	 */
	private void allElements(List<ExtendedElement> all, List<ExtendedElement> collection) {
		if (CollectionUtils.isNotEmpty(collection)) {
			for (ExtendedElement element : collection) {
				all.add(element);
				allElements(all, element.getChildren());
			}
		}
	}

	public List<ExtendedElement> getAllElements() {
		List<ExtendedElement> all = new ArrayList<ExtendedElement>();
		allElements(all, getElements());
		return all;
	}
	
	private static final String BULLET = "<ol style=\"list-style-type: disc; list-style-position:outside\">";
	/**
	 * Indexed by the offset computed in renderToHtmlPreView; offsets past the last entry fall back
	 * to BULLET.
	 */
	private static final String[] headStyle = new String[] {
		  "<ol style=\"list-style-type: decimal; list-style-position:outside\">",
		  "<ol style=\"list-style-type: lower-roman; list-style-position:outside\">",
		  "<ol style=\"list-style-type: lower-alpha; list-style-position:outside\">",
		  BULLET,  
		  "<ol style=\"list-style-type: circle; list-style-position:outside\">",
		  "<ol style=\"list-style-type: square; list-style-position:outside\">" };
		
	protected void renderToHtmlPreView(HttpServletRequest request, ExtendedElement parent, Collection<ExtendedElement> elementsToRender, StringBuilder buf) {
		if (CollectionUtils.isNotEmpty(elementsToRender)) {
			if (buf.length() != 0) {
				buf.append("\n");
			}
			// The style index is the parent's level, or 0 when there is no parent; for example, a
			// parent at level 2 picks lower-alpha, and a parent at level 6 or deeper picks BULLET.
			int off = (parent == null) ? 0 : parent.getLevel();
			final String style = off < headStyle.length ? headStyle[off] : BULLET;  
			buf.append(style);
			buf.append("\n");
			for (ExtendedElement element : elementsToRender) {
				buf.append("<li>");
				buf.append(StringEscapeUtils.escapeHtml(element.getName()));
				buf.append("</li>\n");
				// Each child list is appended right after its parent's closing li and before the
				// next sibling, and an empty child list adds nothing.
				renderToHtmlPreView(request, element, element.getChildren(), buf);
			}
			buf.append("</ol>\n");
		}
	}
	
	public String renderToHtmlPreView(HttpServletRequest request) {
		StringBuilder buf = new StringBuilder();
		renderToHtmlPreView(request, null, getElements(), buf);
		return buf.toString();
	}

	protected void renderToHtml(HttpServletRequest request, Collection<ExtendedElement> elementsToRender, StringBuilder buf) {
		for (ExtendedElement element : elementsToRender) {
			// Sections after the first are separated by a blank line.
			if (buf.length() != 0) {
				buf.append("\n\n");
			}
			// The heading number is the level plus one, so top-level elements become h1 and an
			// element at level 2 becomes h3.
			buf.append("<h" + Integer.toString(element.getLevel()+1) + ">");
			buf.append(StringEscapeUtils.escapeHtml(element.getName()));
			buf.append("</h" + Integer.toString(element.getLevel()+1) + ">");
			buf.append('\n');
			// The name is HTML-escaped, but the markup goes through the shared processor instead;
			// the children follow at once, so each section's subsections come before its next
			// sibling.
			buf.append(wikiMarkupProcessor.transformToHtml(request, element.getMarkup(), "W"));
			renderToHtml(request, element.getChildren(), buf);
		}
	}

	public String renderToHtml(HttpServletRequest request) {
		StringBuilder buf = new StringBuilder();
		renderToHtml(request, getElements(), buf);
		return buf.toString();
	}
}
