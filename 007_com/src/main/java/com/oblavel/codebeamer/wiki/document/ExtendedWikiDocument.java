/*
 * Builds a tree of ExtendedElement sections from wiki markup produced by a docx import, or from a
 * stored XML form, and writes it back out as XML, as an HTML preview tree or as full HTML. The
 * markup constructor splits the text with WikiSectionParser and cuts each section's markup where
 * the next section starts. It adds paragraph style metadata and attachments, then nests each
 * element under an earlier one by comparing sizes derived from heading level. The XML path (read,
 * readNode, processElement) parses the tags that writeElements emits. The upload conversation id
 * is stored on the request before parsing and before each markup-to-HTML transform.
 */
package com.oblavel.codebeamer.wiki.document;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.flow.importer.models.WordImportStyleAction;
import com.oblavel.codebeamer.text.WikiToPlainTextConverter;
import com.oblavel.codebeamer.text.docx.DocxAnalyzerResults;
import com.oblavel.codebeamer.text.docx.DocxToWiki;
import com.oblavel.codebeamer.text.docx.ParagraphMetaData;
import com.oblavel.codebeamer.text.docx.ParagraphMetaDatas;
import com.oblavel.codebeamer.utils.Base64;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import com.oblavel.codebeamer.wiki.WikiSectionParser;
import com.oblavel.codebeamer.wiki.WikiSectionParser.WikiSection;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Persisted document from the wiki engine.
 */
public class ExtendedWikiDocument implements Serializable, Iterable<ExtendedElement>{

	private static final Logger logger = Logger.getLogger(ExtendedWikiDocument.class);
	private static final String ELEMENT = "element";
	private static final String NAME = "name";
	private static final String MARKUP = "markup";
	private static final String COMMENT = "comment";
	private static final String ATTACHMENT = "attachment";
	/**
	 * A single shared processor instance, used only by renderToHtml to turn element markup into
	 * HTML.
	 */
	private static final WikiMarkupProcessor wikiMarkupProcessor = WikiMarkupProcessor.getInstance();
	/**
	 * Set only by read, from the root's "original-doc-id" attribute; stays null for documents
	 * built from markup.
	 */
	private Integer originalDocumentId;
	/**
	 * Holds only the top-level elements; nested ones hang off their parents. filterElements
	 * replaces this list with a new one.
	 */
	private List<ExtendedElement> elements = new ArrayList<ExtendedElement>();
	/**
	 * Copied onto the request as the "conversationId" attribute by addUplodadConversationId.
	 */
	private String uploadConversationId;

	/**
	 * When true, markup that lacks a leading heading is repaired, and sections without paragraph
	 * metadata get the default header style.
	 */
	private boolean nonWellFormattedImport = false;
	private String defaultHeaderId;
	private String defaultHeaderName;

	/**
	 * Element size is this value minus the section level, clamped at 0: level 1 gives 4, level 5
	 * gives 0, level 7 gives -2 and then 0.
	 */
	private static final int HIGHEST_JSPWIKI_HEADING = 5;

	public ExtendedWikiDocument() {
	}

	/**
	 * Expects XML in the shape written by write; the elements are filled by read.
	 */
	public ExtendedWikiDocument(final Reader reader) throws SAXException, IOException {
		read(reader);
	}

	/**
	 * After the tree is built, empty elements are removed at every depth using NON_EMPTY_ELEMENTS.
	 */
	public ExtendedWikiDocument(final DocxToWiki docxToWiki, final HttpServletRequest request, final DocxAnalyzerResults wordImportResult) throws IOException {
		this(request, docxToWiki.getMarkup(), docxToWiki.getParagraphMetaDatas(), docxToWiki.getUploadConversationId(), wordImportResult);
		filterElements(NON_EMPTY_ELEMENTS);
	}

	/**
	 * Only markup that does not start with "!" is changed; a "!1 " heading marker is prefixed so
	 * that the parser sees a first section.
	 */
	private String fixNonWellFormattedDocumentMarkup(final String markup) {
		String result = markup;
		if (!result.startsWith("!")) {
			result = "!1 " + result;
			if (result.indexOf("\r\n") == -1) {
				// Without a line break the parser finds no elements, so one is inserted at the 4th space.
				int headerIndex = StringUtils.ordinalIndexOf(result, " ", 4); // -1 when the text has fewer than 4 spaces
				// Without a CRLF the section parser finds no elements, so a break is inserted at
				// the 4th space of the prefixed text; with fewer than 4 spaces it is appended
				// at the end.
				if (headerIndex == -1) {
					headerIndex = result.length();
				}
				// Example: "Intro text here and more" becomes "!1 Intro text here and more", whose
				// 4th space sits before "and", giving the heading "Intro text here" and the body
				// "and more".
				result = result.substring(0, headerIndex) + "\r\n" + result.substring(headerIndex, result.length());
			}
		}
		return result;
	}

	/**
	 * Construct from a wiki markup
	 * @throws IOException
	 */
	protected ExtendedWikiDocument(final HttpServletRequest request, final String wikiMarkup, final ParagraphMetaDatas paragraphMetaDatas, final String uploadConversationId, final DocxAnalyzerResults wordImportResult) throws IOException {
		// The id is stored on the request before parseWiki, which receives the same request.
		this.uploadConversationId = uploadConversationId;

		addUplodadConversationId(request);

		// Without import results, nonWellFormattedImport stays false and the default header id and
		// name stay null.
		if (wordImportResult != null) {
			nonWellFormattedImport = wordImportResult.isNonWellFormattedImport();
			final Pair<String, String> defaultHeader = wordImportResult.getDefaultHeader();
			this.defaultHeaderId = defaultHeader.getLeft();
			this.defaultHeaderName = defaultHeader.getRight();
		}
		// Blank markup is rejected with an IllegalArgumentException before any parsing.
		if (StringUtils.isBlank(wikiMarkup)) {
			throw new IllegalArgumentException("This document can not be read: it might be in an old Word format. Please open the document in Microsoft Word and save-as in 'docx' format before importing!");
		}
		String markup = wikiMarkup;
		if (nonWellFormattedImport) {
			markup = fixNonWellFormattedDocumentMarkup(markup);
		}
		final WikiSectionParser wp = new WikiSectionParser();
		wp.setScanInsidePlugins(false);
		wp.setRequest(request);
		wp.parseWiki(markup);

		ExtendedElement previousElement = null;

		final List<WikiSection> sections = wp.getWikiSections();
		// Ids are handed out to every section, including ones later merged into a previous
		// element, so the ids in the tree can have gaps.
		int generatedId = 1;
		for (ListIterator<WikiSection> it = sections.listIterator(); it.hasNext();) {
			final WikiSection section = it.next();
			final int[] bound = wp.getSectionBounds(section);

			if (logger.isDebugEnabled()) {
				logger.debug("pos: " + bound[0] + "," + bound[1] + " level: " + section.sectionLevel + "; "
						+ section.sectionTitle);
			}

			final ExtendedElement currentElement = new ExtendedElement();

			currentElement.setName(section.sectionTitle);
			currentElement.setGeneratedId(generatedId++);
			ParagraphMetaData meta = null;
			if (paragraphMetaDatas != null) {
				// The section's start and end offsets select the paragraph metadata; the result
				// may be null, which addStyleProperty and getAttachmentsOfParagraph then receive.
				meta = paragraphMetaDatas.findInRange(bound[0], bound[1]);
				if (logger.isDebugEnabled()) {
					logger.debug("Paragaph-meta found:" + meta);
				}
				addStyleProperty(currentElement, meta);
			}

			currentElement.setBounds(bound);

			String elementMarkup = wp.getSectionText(section);
			// When another section follows, the text is cut to the distance between the two
			// section starts, capped at the text length. Example: bound[0]=100 and the next start
			// is 160, so the first 60 characters are kept. The last section keeps its full text.
			if (it.hasNext()) {
				final WikiSection nextSection = sections.get(it.nextIndex());
				int len = nextSection.sectionStart - bound[0];
				if (len > elementMarkup.length()) {
					len = elementMarkup.length();
				}
				elementMarkup = elementMarkup.substring(0, len).trim();
			}
			// Remove the heading line.
			elementMarkup = StringUtils.substringAfter(elementMarkup, "\n").trim();

			if (logger.isDebugEnabled()) {
				logger.debug("Element markup: <" + elementMarkup + ">");
			}

			// If the section text holds no newline, substringAfter yields an empty string, so a
			// heading-only section gets empty markup.
			currentElement.setMarkup(elementMarkup);

			if (paragraphMetaDatas != null) {
				final List<ExtendedElementAttachment> attachments = paragraphMetaDatas.getAttachmentsOfParagraph(meta);
				currentElement.getAttachments().addAll(attachments);
			}

			// A higher section level gives a smaller size, and findParent nests an element under
			// the previous one when its size is larger. Example: level 3 gives size 2, then level
			// 2 gives size 3, which becomes that element's child.
			int currentElementSize = HIGHEST_JSPWIKI_HEADING - section.sectionLevel;
			if (currentElementSize < 0) {
				currentElementSize = 0;
			}
			currentElement.setSize(currentElementSize);

			currentElement.cleanupNameAndMarkup(request);

			// After cleanup, a nameless element is merged into the last element kept.
			// previousElement is not advanced, so a run of nameless sections all joins the same
			// element. The first section is never merged.
			if (previousElement != null && StringUtils.isBlank(currentElement.getName())) {
				logger.debug("The element's summary is empty, joining markup to the previous element");
				previousElement.joinMarkup(currentElement);
			} else {
				final ExtendedElement parent = findParent(previousElement, currentElement.getSize());
				if (parent != null) {
					parent.getChildren().add(currentElement);
				} else {
					getElements().add(currentElement);
				}
				previousElement = currentElement;
			}
		}
	}

	public ExtendedWikiDocument(final HttpServletRequest request, final String wikiMarkup, final ParagraphMetaDatas paragraphMetaDatas, final String uploadConversationId) throws IOException {
		this(request, wikiMarkup, paragraphMetaDatas, uploadConversationId, null);
	}

	/**
	 * Metadata styles take precedence. The default header style is used only for sections without
	 * metadata in a non-well-formatted import; otherwise nothing is added.
	 */
	protected void addStyleProperty(final ExtendedElement element, final ParagraphMetaData meta) {
		if (meta != null) {
			final String id = meta.getStyleId();
			final String name = meta.getStyleName();
			element.addStyleId(id);
			element.addStyleName(name);
		} else if (nonWellFormattedImport) {
			element.addStyleId(defaultHeaderId);
			element.addStyleName(defaultHeaderName);
		}
	}

	/**
	 * Returns the parent for an element of the given size, or null for top level, by walking up
	 * from the previous element. Example: the previous element has size 3 and its parent size 1. A
	 * new size 2 skips the size 3 element because 2 <= 3, stops at the size 1 parent because 2 >
	 * 1, and becomes its child.
	 */
	private ExtendedElement findParent(ExtendedElement prevElement, final int currentLevel) {
		if (prevElement == null || currentLevel > prevElement.getSize()) {
			// nesting
			return prevElement;
		} else if (currentLevel == prevElement.getSize()) {
			// sibling
			return prevElement.getParent();
		} else {
			// hop to use sibling's parent
			while (prevElement != null && currentLevel <= prevElement.getSize()) {
				prevElement = prevElement.getParent();
			}
			return prevElement;
		}
	}

	/**
	 * @return the originalDocumentId
	 */
	public Integer getOriginalDocumentId() {
		return originalDocumentId;
	}

	/**
	 * Write the document as XML to the writer
	 * @param writer
	 */
	public void write(final Writer writer) {
		// Builds a fresh DOM with a "document" root, fills it with the element tree and serializes
		// it through Common. A parser configuration failure is rethrown unchecked.
		final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			docBuilder = docFactory.newDocumentBuilder();
			final Document doc = docBuilder.newDocument();
			final Element rootElement = doc.createElement("document");
			doc.appendChild(rootElement);

			writeElements(rootElement, getElements());
			Common.writeElementToXmlFile(rootElement, writer);
		} catch (final ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each element becomes an "element" tag holding name, markup, one tag per comment and one per
	 * attachment. Its children are written recursively inside the same tag, so nesting in the XML
	 * mirrors the tree.
	 */
	protected void writeElements(final Element rootElement, final List<ExtendedElement> elementsToWrite) {
		final Document doc = rootElement.getOwnerDocument();
		for (final ExtendedElement element : elementsToWrite) {
			final Element el = doc.createElement(ELEMENT);
			rootElement.appendChild(el);
			final Element name = doc.createElement(NAME);
			name.appendChild(doc.createTextNode(element.getName()));
			el.appendChild(name);
			final Element markup = doc.createElement(MARKUP);
			markup.appendChild(doc.createTextNode(element.getMarkup()));
			el.appendChild(markup);
			for (final ExtendedComment comment : element.getComments()) {
				final Element cmt = doc.createElement(COMMENT);
				cmt.appendChild(doc.createTextNode(comment.getText()));
				el.appendChild(cmt);
			}
			for (final ExtendedElementAttachment attachment : element.getAttachments()) {
				final Element att = doc.createElement(ATTACHMENT);
				final byte[] data = attachment.getData();
				// An attachment without data is still written as an empty tag; processElement
				// skips empty attachment tags when reading.
				if (data != null && data.length > 0) {
					att.appendChild(doc.createTextNode(Base64.encode(data)));
				}
				el.appendChild(att);
			}
			writeElements(el, element.getChildren());

		}
	}

	protected void read(final Reader reader) throws SAXException, IOException {
		final Element root = Common.getXmlRootElement(reader);
		try {
			// A missing or blank attribute becomes null, Integer.valueOf then throws
			// NumberFormatException, and the catch leaves the id null; a non-numeric value ends
			// the same way.
			originalDocumentId = Integer.valueOf(StringUtils.trimToNull(root.getAttribute("original-doc-id")));
		} catch (final Exception e) {
			// ignore unpresent original-doc-id
		}
		readNode(root);
	}

	/**
	 * Every attribute with a non-blank trimmed value is stored in the element's properties under
	 * its attribute name; blank ones are dropped.
	 */
	protected void processAttributes(final Node node, final ExtendedElement element) {
		final NamedNodeMap atts = node.getAttributes();
		if (atts != null) {
			for (int i = 0; i < atts.getLength(); i++) {
				final Node attr = atts.item(i);
				final String attrName = attr.getNodeName();

				final String value = StringUtils.trimToNull(attr.getNodeValue());
				if (value != null) {
					element.getProperties().put(attrName, value);
				}
			}
		}
	}

	/**
	 * Child nodes are dispatched by tag name, and any other node, such as whitespace text, is
	 * ignored. A repeated name or markup tag overwrites the earlier value, while comments and
	 * attachments accumulate.
	 */
	protected void processElement(final Node node, final ExtendedElement element) {
		processAttributes(node, element);
		final NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); j++) {
			final Node n = children.item(j);
			final String nodeName = n.getNodeName();
			if (ELEMENT.equals(nodeName)) {
				final ExtendedElement subElement = new ExtendedElement();
				element.getChildren().add(subElement);
				processElement(n, subElement);

			} else if (NAME.equals(nodeName)) {
				element.setName(StringUtils.trimToEmpty(n.getTextContent()));

			} else if (MARKUP.equals(nodeName)) {
				element.setMarkup(StringUtils.trimToEmpty(n.getTextContent()));

			} else if (COMMENT.equals(nodeName)) {
				final String comment = StringUtils.trimToNull(n.getTextContent());
				if (comment != null) {
					element.getComments().add(new ExtendedComment(comment));
				}
			} else if (ATTACHMENT.equals(nodeName)) {
				final String attachment = StringUtils.trimToNull(n.getTextContent());
				if (attachment != null) {
					final byte[] data = Base64.decode(attachment);
					final NamedNodeMap attrs = n.getAttributes();
					// A missing "name" attribute yields an empty attachment name through
					// defaultString.
					final Node name = attrs.getNamedItem("name");
					final String attachmentName = name == null ? null : name.getNodeValue();
					element.getAttachments().add(new ExtendedElementAttachment(data, StringUtils.defaultString(attachmentName)));
				}
			}
		}
	}

	@Deprecated
	protected void readNode(final Node node) {
		final NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			final Node subNode = list.item(i);
			final String subNodeName = subNode.getNodeName();
			if (ELEMENT.equals(subNodeName)) {
				final ExtendedElement element = new ExtendedElement();
				processElement(subNode, element);
				elements.add(element);
			}
		}
	}

	/**
	 * Rejects null elements and those reporting isEmpty.
	 */
	public static final Predicate<ExtendedElement> NON_EMPTY_ELEMENTS = new Predicate<ExtendedElement>() {
		@Override
		public boolean apply(final ExtendedElement element) {
			return element != null && !element.isEmpty();
		}
	};
	private static final String BULLET = "<ul style=\"list-style-type:" + " disc; list-style-position:outside\">";
	private static final String NODE_FORMAT = "<li id=\"%s\" class=\"jstree-checked\" data-level=\"%s\" data-action-id=\"%s\" styleId=\"%s\"><a>%s</a>";

	public void filterElements(final Predicate<ExtendedElement> filter) {
		this.elements = filterElements(elements, filter);
	}

	/**
	 * With no filter or no elements, the input list itself is returned. Otherwise the kept
	 * elements are copied into a new list and their children are filtered recursively, so a
	 * rejected element takes its whole subtree with it. A child list is replaced only when
	 * something was removed.
	 */
	private List<ExtendedElement> filterElements(final List<ExtendedElement> elements, final Predicate<ExtendedElement> filter) {
		if (filter == null || elements == null || elements.isEmpty()) {
			return elements;
		}

		final List<ExtendedElement> filtered = new ArrayList<ExtendedElement>(Collections2.filter(elements, filter));

		for (final ExtendedElement element : filtered) {

			final List<ExtendedElement> children = element.getChildren();
			final List<ExtendedElement> filteredChildren = filterElements(children, filter);

			if (filteredChildren.size() != children.size()) {
				element.setChildren(filteredChildren);
			}
		}
		return filtered;
	}

	/**
	 * @return the elements
	 */
	public List<ExtendedElement> getElements() {
		return elements;
	}

	/**
	 * Appends in pre-order: each element comes before its descendants, depth first.
	 */
	private void allElements(final List<ExtendedElement> all, final List<ExtendedElement> collection) {
		if (CollectionUtils.isNotEmpty(collection)) {
			for (final ExtendedElement element : collection) {
				all.add(element);
				allElements(all, element.getChildren());
			}
		}
	}

	/**
	 * Return all elements in the current document walking the tree
	 * @return
	 */
	public List<ExtendedElement> getAllElements() {
		final List<ExtendedElement> all = new ArrayList<ExtendedElement>();
		allElements(all, getElements());
		return all;
	}

	/**
	 * Indexed by the parent's level, 0 at the top; levels beyond the array fall back to BULLET.
	 */
	private static final String[] headStyle = new String[] {
		"<ul style=\"list-style-type:" + " decimal; list-style-position:outside\">",
		"<ul style=\"list-style-type:" + " lower-roman; list-style-position:outside\">",
		"<ul style=\"list-style-type:" + " lower-alpha; list-style-position:outside\">",
		"<ul style=\"list-style-type:" + " disc; list-style-position:outside\">",
		"<ul style=\"list-style-type:" + " circle; list-style-position:outside\">",
		"<ul style=\"list-style-type:" + " square; list-style-position:outside\">"
	};

	/**
	 * The list style depends on the parent's getLevel(), while data-level uses the recursion
	 * depth, which starts at 1. Each node's children are rendered inside its li before it is
	 * closed.
	 */
	protected void renderToHtmlPreView(final HttpServletRequest request, final ExtendedElement parent, final Collection<ExtendedElement> elementsToRender, final StringBuilder buf, final int level) {
		if (CollectionUtils.isNotEmpty(elementsToRender)) {
			// Separates a nested list from the li text written before it.
			if (buf.length() != 0) {
				buf.append("\n");
			}
			final int off = parent == null ? 0 : parent.getLevel();
			final String style = off < headStyle.length ? headStyle[off] : BULLET;
			buf.append(style);
			buf.append("\n");
			for (final ExtendedElement element : elementsToRender) {
				String name = element.getName();
				if (name != null) {
					// The name is replaced by its plain-text form when the converter flags
					// success, and otherwise by an empty string.
					final Pair<String, Boolean> cleaned = WikiToPlainTextConverter.extractTextFromWiki(name, request);

					if(Boolean.TRUE.equals(cleaned.getRight())) {
						name = cleaned.getLeft();
					} else {
						name = "";
					}
				}

				final StringBuffer nameAndStyle = new StringBuffer(StringEscapeUtils.escapeHtml(name));
				if (element.getStyleName() != null) {
					nameAndStyle.append("<span class=\"subtext\"> (");
					nameAndStyle.append(StringEscapeUtils.escapeHtml(element.getStyleName()));
					nameAndStyle.append(")</span>");
				}
				// Name, style name and style id are HTML-escaped; each node gets its generated id
				// and the add-new-item action id as attributes.
				buf.append(String.format(NODE_FORMAT, element.getGeneratedId(), level, WordImportStyleAction.ADD_NEW_ITEM.getId(), StringEscapeUtils.escapeHtml(element.getStyleId()), nameAndStyle));
				renderToHtmlPreView(request, element, element.getChildren(), buf, level + 1);
				buf.append("</li>\n");
			}
			buf.append("</ul>\n");
		}
	}

	public String renderToHtmlPreView(final HttpServletRequest request) {
		final StringBuilder buf = new StringBuilder();
		renderToHtmlPreView(request, null, getElements(), buf, 1);
		return buf.toString();
	}

	/**
	 * Each element becomes a heading one deeper than its level, followed by its transformed markup
	 * and then its children, separated by blank lines.
	 */
	protected void renderToHtml(final HttpServletRequest request, final Collection<ExtendedElement> elementsToRender, final StringBuilder buf) {
		for (final ExtendedElement element : elementsToRender) {
			if (buf.length() != 0) {
				buf.append("\n\n");
			}
			buf.append("<h" + Integer.toString(element.getLevel() + 1) + ">");
			buf.append(StringEscapeUtils.escapeHtml(element.getName()));
			buf.append("</h" + Integer.toString(element.getLevel() + 1) + ">");
			buf.append('\n');
			// The conversation id is set on the request again before each transform.
			addUplodadConversationId(request);
			final String html = wikiMarkupProcessor.transformToHtml(request, element.getMarkup(), "W");
			buf.append(html);
			renderToHtml(request, element.getChildren(), buf);
		}
	}

	/**
	 * The attribute is set only when both the request and the id are non-null; otherwise the
	 * request is left untouched.
	 */
	private void addUplodadConversationId(final HttpServletRequest request) {
		if (request != null && uploadConversationId != null) {
			request.setAttribute("conversationId", uploadConversationId);
		}
	}

	/**
	 * Return HTML content for this elements.
	 * @return
	 */
	public String renderToHtml(final HttpServletRequest request) {
		final StringBuilder buf = new StringBuilder();
		renderToHtml(request, getElements(), buf);
		return buf.toString();
	}

	/** {@inheritDoc}  */
	@Override
	public Iterator<ExtendedElement> iterator() {
		// Iterates only the top-level elements; getAllElements covers nested ones.
		return getElements().iterator();
	}
}
