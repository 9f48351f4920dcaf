package com.oblavel.codebeamer.utils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Helpers for reading XML with an {@link XMLStreamReader}.
 */
public class XMLStreamReaderUtil {

	/**
	 * Skips the current element with all its content: the reader must be at a START_ELEMENT,
	 * and is left at the matching END_ELEMENT.
	 */
	public static void skipElement(XMLStreamReader source) throws XMLStreamException {
		for (int depth = 1; depth > 0;) {
			int state = source.next();
			if (state == XMLStreamConstants.START_ELEMENT) {
				depth++;
			} else if (state == XMLStreamConstants.END_ELEMENT) {
				depth--;
			}
		}
	}

	/**
	 * Appends the current element with all its content as XML markup: the reader must be at a
	 * START_ELEMENT, and is left at the matching END_ELEMENT.
	 */
	public static void append(XMLStreamReader source, StringBuilder content) throws XMLStreamException {
		String name = getQualifiedName(source);
		content.append('<').append(name);
		for (int i = 0; i < source.getNamespaceCount(); i++) {
			String nsPrefix = source.getNamespacePrefix(i);
			String nsUri = source.getNamespaceURI(i);
			content.append(StringUtils.isNotEmpty(nsPrefix) ? " xmlns:" + nsPrefix : " xmlns").append("=\"")
				   .append(StringEscapeUtils.escapeXml(nsUri != null ? nsUri : "")).append('"');
		}
		for (int i = 0; i < source.getAttributeCount(); i++) {
			String prefix = source.getAttributePrefix(i);
			content.append(' ');
			if (StringUtils.isNotEmpty(prefix)) {
				content.append(prefix).append(':');
			}
			content.append(source.getAttributeLocalName(i)).append("=\"")
				   .append(StringEscapeUtils.escapeXml(source.getAttributeValue(i))).append('"');
		}

		StringBuilder body = new StringBuilder();
		for (int state = source.next(); state != XMLStreamConstants.END_ELEMENT; state = source.next()) {
			if (state == XMLStreamConstants.START_ELEMENT) {
				append(source, body);
			} else if (state == XMLStreamConstants.CHARACTERS || state == XMLStreamConstants.SPACE || state == XMLStreamConstants.CDATA) {
				body.append(StringEscapeUtils.escapeXml(source.getText()));
			}
		}

		if (body.length() > 0) {
			content.append('>').append(body).append("</").append(name).append('>');
		} else {
			content.append("/>");
		}
	}

	private static String getQualifiedName(XMLStreamReader source) {
		String prefix = source.getPrefix();
		return StringUtils.isNotEmpty(prefix) ? prefix + ":" + source.getLocalName() : source.getLocalName();
	}
}
