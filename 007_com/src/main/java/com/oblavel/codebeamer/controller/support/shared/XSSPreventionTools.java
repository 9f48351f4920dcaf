package com.oblavel.codebeamer.controller.support.shared;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Whitelist;
import org.owasp.encoder.Encode;

/**
 * Static helpers that strip script and markup from user supplied text and encode it for the
 * place where it is written (HTML or JavaScript). All methods pass null through.
 */
public class XSSPreventionTools {

	// No pretty printing, so the cleaned text keeps its own whitespace and line breaks
	private static final Document.OutputSettings OUTPUT_SETTINGS = new Document.OutputSettings().prettyPrint(false);

	/**
	 * @return true if the text holds markup (tags, attributes or character references) that
	 *         removing the XSS code would change; a lone "<" as in "a < b" is plain text
	 */
	public static boolean isXSSInjectionAttempt(String text) {
		return text != null && !text.equals(removeXSSCode(text));
	}

	/**
	 * @return the text with all markup removed (character references are decoded back to plain text)
	 */
	public static String removeXSSCode(String text) {
		if (text == null) {
			return null;
		}
		String cleaned = text;
		String previous;
		do {
			previous = cleaned;
			cleaned = Parser.unescapeEntities(Jsoup.clean(previous, "", Whitelist.none(), OUTPUT_SETTINGS), false);
		} while (!cleaned.equals(previous));
		return cleaned;
	}

	public static String removeXSSCodeAndHtmlEncode(String text) {
		return text != null ? Encode.forHtml(removeXSSCode(text)) : null;
	}

	public static String removeXSSCodeAndJavascriptEncode(String text) {
		return text != null ? Encode.forJavaScript(removeXSSCode(text)) : null;
	}

	/**
	 * Same as {@link #removeXSSCode(String)}: the value is kept as text without markup.
	 */
	public static String preventXSSInjection(String text) {
		return removeXSSCode(text);
	}

	/**
	 * @return the HTML with only basic, safe formatting markup kept (no scripts, event handlers or javascript: links)
	 */
	public static String sanitizeHtml(String html) {
		return html != null ? Jsoup.clean(html, "", Whitelist.basic(), OUTPUT_SETTINGS) : null;
	}
}
