package com.oblavel.codebeamer.text.rtf;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits wiki markup into plain text and {@link WikiKeyword}s. The markup is written into the
 * parser character by character (or read from a Reader); it is split when flushed or closed.
 * A keyword marked as line beginning counts only at the beginning of a line, elsewhere it is text.
 * A "~" before a keyword's first character escapes the keyword: it is then text, and
 * {@link #handleTilde()} is told of the "~". Any other "~" is text.
 */
abstract class WikiParser {

	private StringBuilder input = new StringBuilder();
	private boolean atLineStart = true;
	private boolean aborted = false;

	/**
	 * A run of plain text between keywords, line ends included.
	 */
	protected abstract void handleText(String text);

	/**
	 * A keyword; charNum is the number of characters it took in the markup (for a repeatable
	 * keyword, the number of repetitions).
	 */
	protected abstract void handleKeyword(WikiKeyword keyword, int charNum);

	/**
	 * A "~" that escaped the keyword coming next as text.
	 */
	protected abstract void handleTilde();

	public void write(char ch) {
		// Dropping '\r' makes "\r\n" end a line like "\n".
		if (!aborted && ch != '\r') {
			input.append(ch);
		}
	}

	public void readFromReader(Reader in) throws IOException {
		char[] buffer = new char[4096];
		int count;
		// Nothing is parsed here; flush or close does that.
		while ((count = in.read(buffer)) != -1) {
			for (int i = 0; i < count; i++) {
				write(buffer[i]);
			}
		}
	}

	/**
	 * Parses the markup written so far.
	 */
	public void flush() {
		String markup = input.toString();
		// Later writes wait for the next flush, while atLineStart carries over.
		input = new StringBuilder();
		StringBuilder text = new StringBuilder();
		int pos = 0;
		while (pos < markup.length() && !aborted) {
			char ch = markup.charAt(pos);
			// Line beginning keywords are matched here even mid-line, so "~!!!" escapes all three.
			// Without a full literal after it, e.g. "~-", only one character is escaped.
			if (ch == '~' && pos + 1 < markup.length() && WikiKeyword.isKeywordBeginingChar(markup.charAt(pos + 1))) {
				WikiKeyword escaped = matchKeyword(markup, pos + 1, true);
				int length = escaped != null ? escaped.getLiteral().length() : 1;
				if (text.length() > 0) {
					handleText(text.toString());
					text = new StringBuilder();
				}
				handleTilde();
				// The "~" is not put in the text.
				text.append(markup, pos + 1, pos + 1 + length);
				pos += 1 + length;
				atLineStart = false;
				continue;
			}
			WikiKeyword keyword = matchKeyword(markup, pos, atLineStart);
			// A "~" not before a keyword character stays text.
			if (keyword == null || keyword == WikiKeyword.ESCAPING) {
				text.append(ch);
				atLineStart = ch == '\n';
				pos++;
				continue;
			}
			int charNum = keyword.getLiteral().length();
			if (keyword.isRepeatable()) {
				charNum = 0;
				// For example, "##" at a line start gives NUMBERED_LIST with charNum 2.
				while (markup.startsWith(keyword.getLiteral(), pos + charNum)) {
					charNum++;
				}
			}
			if (text.length() > 0) {
				handleText(text.toString());
				text = new StringBuilder();
			}
			// handleText may have called abort.
			if (aborted) {
				break;
			}
			handleKeyword(keyword, charNum);
			pos += charNum;
			// After any keyword, line beginning keywords wait for the next '\n', e.g. "*!1" leaves
			// "!1" as text.
			atLineStart = false;
		}
		if (text.length() > 0 && !aborted) {
			handleText(text.toString());
		}
	}

	/**
	 * The longest keyword whose literal stands in the markup at pos; line beginning keywords only
	 * if lineStart.
	 */
	private WikiKeyword matchKeyword(String markup, int pos, boolean lineStart) {
		WikiKeyword result = null;
		for (WikiKeyword keyword : WikiKeyword.values()) {
			// Only a strictly longer literal replaces the match, e.g. "||<" beats "||" and "|".
			if ((lineStart || !keyword.isLineBeginingKeyword()) && markup.startsWith(keyword.getLiteral(), pos)
					&& (result == null || keyword.getLiteral().length() > result.getLiteral().length())) {
				result = keyword;
			}
		}
		return result;
	}

	/**
	 * Stops the parsing: the rest of the markup is dropped.
	 */
	public void abort() {
		aborted = true;
		// Once aborted, write ignores further characters.
		input = new StringBuilder();
	}

	/**
	 * Parses what is left of the markup.
	 */
	public void close() throws IOException {
		flush();
	}
}
