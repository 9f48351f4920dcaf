/*
 * Quotes content by giving the ">" prefix to PrefixAllLinesTag, with left trimming and
 * right-trimmed lines.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.TagNode;

public class BlockQuoteTag extends PrefixAllLinesTag {

	public BlockQuoteTag() {
		super(">");
		super.trimLeft = true;
		setTrimLinesRight(true);
	}

	@Override
	public void content(AbstractHTMLToWiki w, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		super.content(w, node, resultBuffer, showWithoutTag);
		// A count above one means this quote sits inside another, so only the outermost quote adds
		// the closing newline.
		if (!isNestedBlockQuote()) {
			resultBuffer.append("\n");
		}
	}

	private boolean isNestedBlockQuote() {
		return HtmlToWikiConverter.get().isInsideTag("blockquote") > 1;
	}
}
