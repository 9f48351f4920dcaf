/*
 * Converts an inline span whose style is exactly "font-family:monospace; white-space:pre;"
 * (whitespace and case ignored) into wiki monospace markup. The converter first asks accepts()
 * whether this handler applies to a node; open() then emits "{{", content() converts the children,
 * and close() emits "}}".
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.html.wikipedia.ConvertEmptyHTMLTag;
import info.bliki.htmlcleaner.TagNode;

import org.apache.commons.lang3.StringUtils;

/**
 * convert inline pre-formatted text. The <span style="font-family:monospace; white-space:pre;">preformatted</span> HTML-wrapped <br/> content shall be converted into Wiki-Text
 * like <code>{{preformatted}}</code>
 */
public class InlinePreformattedHandler extends ConvertEmptyHTMLTag implements ITagHandlerChain {
	/**
	 * Holds the reference style already normalized, as "font-family:monospace;white-space:pre;",
	 * so accepts() only has to normalize the incoming value.
	 */
	private final String INLINE_PREFORMATTED_STYLE = prepareForCompare("font-family:monospace; white-space:pre;");

	@Override
	public boolean accepts(final AbstractHTMLToWiki html2WikiConverter, final TagNode node) {
		/*
		 * check for the CSS style attribute. Returns true if it exactly matches with "font-family:monospace; white-space:pre;" 
		 */
		String style = node.getAttributes().get("style");
		if (StringUtils.isEmpty(style)) {
			return false;
		}

		style = prepareForCompare(style);
		// Spaces and case may differ, but the declaration order and the trailing semicolon must
		// match: "white-space:pre;font-family:monospace" is rejected.
		if (style.equals(INLINE_PREFORMATTED_STYLE)) {
			return true;
		}

		return false;
	}

	private static String prepareForCompare(String style) {
		style = style.replaceAll("\\s", "");
		style = style.toLowerCase();
		return style;
	}

	@Override
	public void open(TagNode node, StringBuilder resultBuffer) {
		// A trailing newline becomes a space, so the opening "{{" stays on the same wiki line as
		// the text before it.
		if (LinesEscaper.isEndsWithNewLine(resultBuffer)) {
			resultBuffer.replace(resultBuffer.length() - 1, resultBuffer.length(), " ");
		}
		resultBuffer.append("{{");
	}

	@Override
	public void close(TagNode node, StringBuilder resultBuffer) {
		resultBuffer.append("}}");
	}

	@Override
	public void content(AbstractHTMLToWiki w, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		// Drops the style attribute from the node's own attribute map before the inherited content
		// conversion runs, so the node is changed for any later reader.
		node.getAttributes().remove("style");
		super.content(w, node, resultBuffer, showWithoutTag);
	}
}
