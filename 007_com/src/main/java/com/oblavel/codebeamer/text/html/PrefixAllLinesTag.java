package com.oblavel.codebeamer.text.html;

import com.google.common.base.Function;

import info.bliki.html.wikipedia.AbstractHTMLTag;
import info.bliki.html.wikipedia.AbstractHTMLToWiki;
import info.bliki.htmlcleaner.TagNode;

import org.springframework.util.StringUtils;

/**
 * Generic handler for tags whose content is rendered with a fixed prefix at the beginning of every line.
 */
public class PrefixAllLinesTag extends AbstractHTMLTag {
	/**
	 * The prefix used as the beginning of every line.
	 */
	private String prefix;

	/**
	 * Set this to true if the prefixed lines should start and end on their own lines.
	 */
	private boolean requiresNewLinesAround = true;

	/**
	 * Trim trailing whitespaces on each line (before adding the prefix)
	 */
	private boolean trimLinesRight = true;

	/**
	 * When true, leading whitespace of the whole content is removed before prefixing, not that of
	 * each line.
	 */
	protected boolean trimLeft = false;

	public PrefixAllLinesTag(String prefix) {
		this.prefix = prefix;
	}

	public boolean isRequiresNewLinesAround() {
		return requiresNewLinesAround;
	}

	public PrefixAllLinesTag setRequiresNewLinesAround(boolean requiresNewLinesAround) {
		this.requiresNewLinesAround = requiresNewLinesAround;
		return this;
	}

	public boolean isTrimLinesRight() {
		return trimLinesRight;
	}

	public PrefixAllLinesTag setTrimLinesRight(boolean trimLinesRight) {
		this.trimLinesRight = trimLinesRight;
		return this;
	}

	@Override
	public void content(AbstractHTMLToWiki html2WikiConverter, TagNode node, final StringBuilder resultBuffer, boolean showWithoutTag) {
		// Line breaks become newlines first so every visual line gets its own prefix.
		BrTag.setBrInsideNode(node, "\n");

		StringBuilder content = new StringBuilder();
		super.content(html2WikiConverter, node, content, showWithoutTag);

		Function<LinesEscaper.Line, String> modifier = new Function<LinesEscaper.Line, String>() {
			@Override
			public String apply(LinesEscaper.Line l) {
				// Each line is trimmed on the right before the prefix is added, e.g. "a  \n" with
				// "> " becomes "> a\n".
				String input = l.line;
				boolean hasEOL = l.hasEOL;

				if (trimLinesRight)
					input = StringUtils.trimTrailingWhitespace(input);

				input = prefix + input;
				// The newline is restored only where the source line had one, so the last line is
				// not given an extra break.
				if (hasEOL)
					input = input + "\n";

				return input;
			}
		};

		String lines = content.toString();
		if (trimLeft)
			lines = StringUtils.trimLeadingWhitespace(lines);
		String prefixedLines = LinesEscaper.escapeLinesBySplitting(lines, modifier, true, true, true);

		// Guarantees the prefixed block starts at a line beginning; otherwise the first prefix
		// would land mid-line.
		if (requiresNewLinesAround)
			LinesEscaper.addNewLineIfMissing(resultBuffer);

		resultBuffer.append(prefixedLines);

		// A closing newline keeps following content out of the last prefixed line.
		if (requiresNewLinesAround)
			LinesEscaper.addNewLineIfMissing(resultBuffer);
	}
}
