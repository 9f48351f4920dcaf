package com.oblavel.codebeamer.text.rtf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WikiParserTest {

	/** Writes what the parser reports as "text" or "KEYWORD/charNum" or "~". */
	private static List<String> parse(String markup) throws Exception {
		final List<String> events = new ArrayList<String>();
		WikiParser parser = new WikiParser() {
			@Override
			protected void handleText(String text) {
				events.add(text);
			}

			@Override
			protected void handleKeyword(WikiKeyword keyword, int charNum) {
				events.add(keyword + "/" + charNum);
			}

			@Override
			protected void handleTilde() {
				events.add("~");
			}
		};
		parser.readFromReader(new StringReader(markup));
		// The parser is closed after reading.
		parser.close();
		return events;
	}

	@Test
	void lineBeginningKeywordsCountOnlyAtLineStart() throws Exception {
		// "**" and "!2" are keywords only at a line start, and charNum is the length matched. The
		// mid-line "*" and the trailing "!" stay text.
		assertEquals(List.of("BULLETED_LIST/2", " a * b\n", "HEADING2/2", " x!"), parse("** a * b\n!2 x!"));
	}

	@Test
	void longestKeywordWins() throws Exception {
		// The longest keyword at a position wins: "||<" over "||" or "|".
		assertEquals(List.of("TABLE_HEAD_COL_SPAN/3", "TABLE_CELL/1", "PREFORMATTED_START/3", "a", "PLUGIN_END/2"), parse("||<|{{{a}]"));
	}

	@Test
	void tildeEscapesOnlyKeywords() throws Exception {
		// A tilde before a keyword reports "~", and the keyword then becomes text. A tilde before
		// anything else stays in the text.
		assertEquals(List.of("a", "~", "__b~c"), parse("a~__b~c"));
		// "!!!" after a tilde is text even at the line start. The doubled tilde at the end reports
		// two tildes.
		assertEquals(List.of("~", "!!!", "~", "~"), parse("~!!!~~"));
	}

	@Test
	void abortDropsTheRest() throws Exception {
		final List<String> events = new ArrayList<String>();
		WikiParser parser = new WikiParser() {
			@Override
			protected void handleText(String text) {
				events.add(text);
			}

			@Override
			protected void handleKeyword(WikiKeyword keyword, int charNum) {
				// After abort, nothing more is reported, so the "b" after "__" is dropped.
				abort();
			}

			@Override
			protected void handleTilde() {
			}
		};
		parser.readFromReader(new StringReader("a__b"));
		parser.close();
		assertEquals(List.of("a"), events);
	}
}
