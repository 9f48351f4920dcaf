/*
 * Renders h1 to h6 as a wiki heading line "!level " followed by the content, which the superclass
 * has already wrapped in any class or style blocks.
 */
package com.oblavel.codebeamer.text.html;

import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.TagNode;

/**
 * handle <h1> .. <h6> tags
 */
public class HTag extends CaptureInlineStyleOrClassTagDecorator {
	
	private int level;

	/**
	 * @param level 1..6
	 */
	public HTag(int level) {
		this.level = level;
	}

	public void content(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		StringBuilder sub = new StringBuilder();
		super.content(html2WikiConverter, node, sub, showWithoutTag);

		// Newlines ensured on both sides keep the heading on its own line; level 2 with "Title"
		// gives "!2 Title".
		LinesEscaper.addNewLineIfMissing(resultBuffer);
		resultBuffer.append("!" + level + " ");
		resultBuffer.append(sub);
		LinesEscaper.addNewLineIfMissing(resultBuffer);
	}
}
