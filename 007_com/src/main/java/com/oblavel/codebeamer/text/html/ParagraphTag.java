package com.oblavel.codebeamer.text.html;

import com.google.common.base.Strings;

import info.bliki.html.wikipedia.AbstractHTMLTag;
import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.TagNode;

public class ParagraphTag extends AbstractHTMLTag {
	/**
	 * Adds as many new lines as needed to reach up 2, from the current
	 * position. It means that if there were no newlines, 2 newlines will be
	 * added (only 1 if the buffer is empty); if there was 1 newline, 1 more
	 * will be added; if there were 2 or more, no newlines will be added.
	 *
	 * @param resultBuffer
	 */
	private void addNewLines(StringBuilder resultBuffer) {
		// commonSuffix with "\n\n" counts only the trailing newlines, capped at 2, so longer runs
		// are never extended.
		String suffix = Strings.commonSuffix(resultBuffer, "\n\n");
		int numberOfNewlines = suffix.length(); // 0, 1 or 2
		if (numberOfNewlines == 2)
			return;
		else if (resultBuffer.length() == 0)
			resultBuffer.append("\n");
		else {
			// Tops up to exactly two, e.g. a buffer ending in "text\n" gets one more newline.
			for (; numberOfNewlines < 2; ++numberOfNewlines)
				resultBuffer.append("\n");
		}
	}

	@Override
	public void open(TagNode node, StringBuilder resultBuffer) {
		// Called on open, close and empty content alike; the cap at two keeps adjacent paragraphs
		// from stacking blank lines.
		addNewLines(resultBuffer);
	}

	@Override
	public void close(TagNode node, StringBuilder resultBuffer) {
		addNewLines(resultBuffer);
	}

	@Override
	public void emptyContent(AbstractHTMLToWiki html2WikiConverter, TagNode node, StringBuilder resultBuffer, boolean showWithoutTag) {
		addNewLines(resultBuffer);
	}
}
