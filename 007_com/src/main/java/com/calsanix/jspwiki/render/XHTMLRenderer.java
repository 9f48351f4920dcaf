package com.calsanix.jspwiki.render;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Text;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.parser.WikiDocument;

/**
 * Writes a parsed {@link WikiDocument} as XHTML. Text and attribute values are written as they
 * are (the parser keeps them HTML-escaped); plugins run as they are written.
 */
public class XHTMLRenderer {

	private static final Set<String> EMPTY_ELEMENTS = new HashSet<String>(Arrays.asList(
			"br", "hr", "img", "input", "col", "area", "base", "link", "meta", "param"));

	private final WikiContext m_context;
	private final WikiDocument m_document;

	public XHTMLRenderer(WikiContext context, WikiDocument doc) {
		m_context = context;
		m_document = doc;
	}

	/**
	 * @return the XHTML of the document (the content of its root element)
	 */
	public String getString() {
		// Set first so that plugins in the document run in this renderer's context.
		m_document.setContext(m_context);
		StringBuilder out = new StringBuilder();
		// The root element itself is not written, only what it holds.
		writeContent(out, m_document.getRootElement().getContent());
		return out.toString();
	}

	private void writeContent(StringBuilder out, List<?> contents) {
		for (Object o : contents) {
			write(out, (Content) o);
		}
	}

	private void write(StringBuilder out, Content c) {
		if (c instanceof Element) {
			Element el = (Element) c;
			out.append('<').append(el.getQualifiedName());
			for (Object a : el.getAttributes()) {
				Attribute attr = (Attribute) a;
				// Only '"' is escaped because values are kept HTML-escaped and are written inside
				// double quotes.
				out.append(' ').append(attr.getQualifiedName()).append("=\"").append(attr.getValue().replace("\"", "&quot;")).append('"');
			}
			// Only empty void elements are self-closed; others are written open and closed even
			// when empty, e.g. "<div></div>", as "<div />" would not be closed in HTML.
			if (el.getContentSize() == 0 && EMPTY_ELEMENTS.contains(el.getName())) {
				out.append(" />");
			} else {
				out.append('>');
				writeContent(out, el.getContent());
				out.append("</").append(el.getQualifiedName()).append('>');
			}
		} else if (c instanceof Text) {
			out.append(((Text) c).getText());
		} else if (c instanceof Comment) {
			out.append("<!--").append(((Comment) c).getText()).append("-->");
		} else if (c instanceof EntityRef) {
			// Entity references are written by name, e.g. "&nbsp;"; content of other kinds writes
			// nothing.
			out.append('&').append(((EntityRef) c).getName()).append(';');
		}
	}
}
