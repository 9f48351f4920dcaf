package com.oblavel.codebeamer.utils;

import com.google.common.base.Function;
import com.oblavel.codebeamer.utils.htmltoxslfoconverter.HtmlToXslFoConverter;

import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Convenience methods for dealing with JDOM.
 */
public class XMLParsingUtils {

	/**
	 * JDOM fails if there are single '&' in the document (like an 'X&Y' string). This method escapes them,
	 * and keeps intact the '&amp;' escape sequence.
	 */
	public static String replaceAndWithAmp(final String xml) {
		if (xml == null) {
			return null;
		}

		final String AND_AMP = "&amp;";

		final StringBuilder buf = new StringBuilder(xml);

		// buf.length() is re-read on every pass because each replacement makes the buffer four
		// chars longer. The inserted "&amp;" itself is skipped on later steps because it already
		// matches. Example: "X&Y" becomes "X&amp;Y", while "&amp;" stays as it is.
		for (int i = 0; i < buf.length(); i++) {
			char c = buf.charAt(i);

			if (c == '&') {
				CharSequence sub = null;

				// Near the end of the buffer there are fewer than five chars left, so the "&"
				// cannot start "&amp;" and is escaped.
				if (i + AND_AMP.length() <= buf.length()) {

					sub = buf.subSequence(i, i + AND_AMP.length());
				}

				// Other entities such as "&lt;" are escaped too and so become "&amp;lt;".
				if (sub == null || !AND_AMP.equals(sub)) {
					buf.replace(i, i + 1, "&amp;");

				}
			}
		}

		return buf.toString();
	}



	/**
	 * Transforms the XML string into a valid XHTML that can be parsed by JDOM.
	 *
	 * @param xml the XML string
	 * @param xhtml if true the resulting xhtml will contain the xhtml declaration otherwise it not at all
	 */
	public static String fixupXMLToXHTML(String xml, boolean xhtml) {
		xml = XMLParsingUtils.replaceAndWithAmp(xml);

		String prefix = null;
		if (xhtml) {
			prefix = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n";
			prefix = prefix + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">";
		} else {
			prefix = "<html>";
		}
		// Wraps the fragment so that text with several root elements or bare text still forms one
		// well-formed document.
		final String xmlfixed = prefix + "<head></head><body>" + xml + "</body></html>";

		return HtmlToXslFoConverter.minimizeDocTypeDeclaration(xmlfixed);
	}

	/**
	 * Parse compact html to DOM.
	 *
	 * @param xml the XML string
	 * @param xhtml if true the xhtml declaration is added to the start of the parsed xml
	 */
	public static Document parseXml(String xml, boolean xhtml) {
		xml = XMLParsingUtils.fixupXMLToXHTML(xml, xhtml);

		try {
			final SAXBuilder parser = new SAXBuilder();
			// Turns off external entities and external DTD loading, so parsing never reads files
			// or URLs named in the input, including the XHTML DTD referenced in the prefix.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return parser.build(new StringReader(xml));
		} catch (final Exception ex) {
			// The message holds the whole wrapped input, which can be large.
			throw new RuntimeException("Failed to parse xml:\n" + xml, ex);
		}
	}

	/**
	 * @return an {@link XPath} object for the given path,
	 *         which will have the namespaces "html" -> "http://www.w3.org/1999/xhtml"
	 */
	public static XPath createXHTMLXPath(String path) throws JDOMException {
		final XPath xpath = XPath.newInstance(path);
		xpath.addNamespace("html", "http://www.w3.org/1999/xhtml");
		return xpath;
	}

	/**
	 * Find the descendant xhtml elements with the given name.
	 *
	 * @param parent the parent object to find children in.
	 * @param elementName the element name
	 */
	public static List<Element> findChildElements(final Object parent, final String elementName) throws JDOMException {
		// Finds descendants at any depth, not just direct children; the element must be in the
		// XHTML namespace, so this needs the xhtml prefix from parseXml.
		final XPath xpath = XPath.newInstance(".//html:" + elementName);
		xpath.addNamespace("html", "http://www.w3.org/1999/xhtml");
		return xpath.selectNodes(parent);
	}

	/**
	 * Gets text content recursively.
	 *
	 * @param element the element
	 * @param textTransform optional function to transform the text, may be null.
	 * @return the text transformed.
	 */
	public static String getTextRecursively(Element element, Function<String, String> textTransform) {
		final StringBuilder buf = new StringBuilder(1000);
		getTextRecursively(element, buf, textTransform);
		return buf.toString();
	}

	/** private method for {@link #getTextRecursively(Element, Function)} */
	private static void getTextRecursively(Element element, StringBuilder buf, Function<String, String> textTransform) {
		// Only Element and Text content is collected; comments and processing instructions are
		// left out.
		if (element == null || element.getChildren() == null) {
			return;
		}

		for (Object child : element.getContent()) {
			if (child instanceof Element) {
				getTextRecursively((Element) child, buf, textTransform);
			} else if (child instanceof Text) {
				String text = ((Text) child).getText();
				if (textTransform != null) {
					text = textTransform.apply(text);
				}
				buf.append(text);
			}
		}
	}

	/** Function to normalize the whitespace of a text */
	public static Function<String, String> NormalizeText = new Function<String, String>() {
		@Override
		public String apply(String input) {
			return Text.normalizeString(input);
		}
	};

}
