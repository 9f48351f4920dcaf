/*
 * Tests wiki-markup conversion in two ways: RTF resource bytes are turned into wiki markup and
 * compared to an exact expected string, and wiki markup is pushed through two round trips whose
 * output must match the input or a given normalised form. One round trip reads the markup into a
 * Swing Document through WikiEditorKit and writes it back; the other calls wikiMarkupToRtf and
 * then rtfToWikiMarkup on the shared converter field. JUnit 3 runs setUp before each test method,
 * so every test gets a new converter. Fixture text and RTF files are loaded from one classpath
 * directory by the two read helpers.
 */
package com.oblavel.codebeamer.controller.wiki.rtfeditor;

import com.oblavel.codebeamer.text.rtf.WikiEditorKit;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;

/**
 * JUnit 3 style: every public void method whose name starts with test is run as a separate case,
 * each on its own instance with its own setUp call.
 */
public class WikiToRtfConverterComplexTests extends TestCase {

	/**
	 * Assigned only in setUp, and used by the tests and by both RTF round-trip helpers, so those
	 * helpers depend on setUp having run first.
	 */
	private WikiToRtfConverter wikiToRtfConverter;
	
	@Override
	protected void setUp() {
		// A new converter per test keeps any state it holds from leaking from one test into the
		// next.
		wikiToRtfConverter = new WikiToRtfConverterImpl(); 
	}

	/**
	 * The RTF file must give bold wrapping italic, written as double underscores around double
	 * quotes; the same string must then survive both round trips unchanged.
	 */
	public void testCombinedBoldItalic() throws IOException, BadLocationException {		
		byte[] document = readRtfDocument("simpleBoldItalic.rtf");
		
		// Every rtfToWikiMarkup call in this class passes null for both trailing arguments; all
		// expected strings hold only for that call shape.
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = "This is just a __''document''__ with a __''bold italic''__ texts.";
		assertEquals(wikiMarkup, markup);
		
		// The one-argument helpers require byte-for-byte identity with the input, line endings
		// included.
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testComplexBulletList() throws IOException, BadLocationException {
		byte[] document = readRtfDocument("complexBulletList.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		// The expected markup is read from a fixture file as UTF-8 with no trimming or line-ending
		// change, so the file's exact CRLF sequence must match what the converter emits.
		String wikiMarkup = readStringDocument("complexBulletList.wki");
		assertEquals(wikiMarkup, markup);
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testComplexOrderedList() throws IOException, BadLocationException {
		byte[] document = readRtfDocument("complexOrderedList.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		// Same pattern as the bullet list test: the RTF fixture's output must equal the .wki
		// fixture, which must then round-trip unchanged.
		String wikiMarkup = readStringDocument("complexOrderedList.wki");
		assertEquals(wikiMarkup, markup);
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
		
		// Second half uses a list with monospace text, whose output is normalised and so is
		// checked against the separate _res fixture instead of the input.
		wikiMarkup = readStringDocument("complexOrderedListWithMonospace.wki");
		
		String expectedMarkup = readStringDocument("complexOrderedListWithMonospace_res.wki");
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testInlinePreformatted() throws IOException, BadLocationException {
		// Covers preformatted text placed inside a line. A single-line block after text stays
		// inline but becomes double braces, and the underscores inside it get a tilde escape, so
		// "{{{   pre-formatted __block__}}}" comes back as "{{   pre-formatted ~__block~__}}". A
		// block that spans two lines is moved onto lines of its own, with the text before and
		// after it split off.
		String wikiMarkup = "Some text at line begining... {{{   pre-formatted __block__}}}\r\n" + 
							"\r\n" + 
							"Text{{{  pre-formatted \r\n" + 
							"with two lines}}} and some text again";
		String expectedMarkup = "Some text at line begining... {{   pre-formatted ~__block~__}}\r\n" + 
							"\r\n" + 
							"Text\r\n" + 
							"{{{\r\n" + 
							"  pre-formatted \r\n" + 
							"with two lines\r\n" + 
							"}}}\r\n" + 
							"and some text again";
		
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	/**
	 * Three adjacent one-line blocks are each expanded into a triple-brace block on separate
	 * lines, and a blank line is inserted between consecutive blocks.
	 */
	public void testGroupOfPreformattedBlocks() throws IOException, BadLocationException {
		String wikiMarkup = "{{{pre-formatted block1}}}\r\n" + 
							"{{{pre-formatted block2}}}\r\n" + 
							"{{{pre-formatted block3}}}";

		String expectedMarkup = "{{{\r\n" + 
							"pre-formatted block1\r\n" + 
							"}}}\r\n" + 
							"\r\n" + 
							"{{{\r\n" + 
							"pre-formatted block2\r\n" + 
							"}}}\r\n" + 
							"\r\n" + 
							"{{{\r\n" + 
							"pre-formatted block3\r\n" + 
							"}}}";

		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testPreformattedAndTableCombo() throws IOException, BadLocationException {
		// The input opens with a doubled carriage return after the triple brace; the expected
		// output starts with a single CRLF there, so the stray CR is dropped.
		String wikiMarkup = "{{{\r\r\n" + 
							"Pre-formatted before table:\r\n" + 
							"}}}[{Table\r\n" + 
							"\r\n" + 
							"||1-1||1-2||{{{1-3 pre-formatted  \r\n" + 
							"  with some spaces}}}\r\n" + 
							"|secondLine||\r\n" + 
							"\r\n" + 
							"}]\r\n" + 
							"\r\n" + 
							"{{{table finished}}}";

		// Inside a table cell a two-line preformatted block cannot stay a block; it becomes two
		// inline double-brace pieces joined by a wiki line break, and the Java literal of four
		// backslashes stands for two. The empty last cell of "|secondLine||" gains a trailing
		// space, and a blank line now separates the block from the table.
		String expectedMarkup = "{{{\r\n" + 
							"Pre-formatted before table:\r\n" + 
							"}}}\r\n" + 
							"\r\n" + 
							"[{Table\r\n" + 
							"\r\n" + 
							"||1-1||1-2||{{1-3 pre-formatted  }}\\\\{{  with some spaces}}\r\n" + 
							"|secondLine|| \r\n" + 
							"\r\n" + 
							"}]\r\n" + 
							"\r\n" + 
							"{{{\r\n" + 
							"table finished\r\n" + 
							"}}}";
		
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testNonSeparatedTables() throws IOException, BadLocationException {
		// Two tables separated by two blank lines must come back exactly as written, so the gap is
		// neither merged away nor padded.
		String wikiMarkup = "[{Table\r\n" + 
				"\r\n" + 
				"||1-1||1-2\r\n" + 
				"|2-1|2-2\r\n" + 
				"\r\n" + 
				"}]\r\n" + 
				"\r\n" + 
				"\r\n" + 
				"[{Table\r\n" + 
				"\r\n" + 
				"||1-1||1-2\r\n" + 
				"|2-1|2-2\r\n" + 
				"\r\n" + 
				"}]";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testTableWithPlugins() throws IOException, BadLocationException {
		// Plugin calls in cells do not round-trip verbatim, so the result is compared with the
		// _res fixture.
		String wikiMarkup = readStringDocument("tableWithPlugins.wki");
		
		String expectedMarkup = readStringDocument("tableWithPlugins_res.wki");

		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testCSSBoxWithList() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("cssBoxWithList.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	/**
	 * A CSS box holding a link is normalised too, hence the _res fixture.
	 */
	public void testCSSBoxWithLink() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("cssBoxWithLink.wki");
		
		String expectedMarkup = readStringDocument("cssBoxWithLink_res.wki");
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testBulletsBug() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("bulletsBug.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testTableCellsWithMarkupInside() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("tableWithMarkupInside.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testTableOfContentsWithWikiNumbers() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("tableOfContentsWithWikiNumbers.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	/**
	 * Covers a space that follows two line breaks; that space is not kept verbatim, so the _res
	 * fixture gives the expected form.
	 */
	public void testSpaceCharAfterDoubleNewLine() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("spaceCharAfterNewLine.wki");
		
		String expectedMarkup = readStringDocument("spaceCharAfterNewLine_res.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testListsCombo() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("listsCombo.wki");
		assertNotNull(wikiMarkup);
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testTableWithPluginsAndColSpan() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("tableWithPluginsAndColSpan.wki");
		assertNotNull(wikiMarkup);
		
		String expectedMarkup = readStringDocument("tableWithPluginsAndColSpan_res.wki");

		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testTableCSSCombo() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("tableCSSCombo.wki");
		assertNotNull(wikiMarkup);
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testHeadingAndCSSBox() throws IOException, BadLocationException {
		// A heading line, a CSS box with a page reference and italic text inside must all be
		// reproduced exactly by both round trips.
		String wikiMarkup = "!Commit Changes to a Managed Subversion Repository\r\n" + 
							"%%information\r\n" + 
							"See also: [WIKIPAGE:8738] .  This plugin enables change requests from within the Eclipse IDE  (''Integrated Development Environment'').\r\n" + 
							"%%";
		assertNotNull(wikiMarkup);
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testMultilineList() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("multilineList.wki");
		assertNotNull(wikiMarkup);
		
		convertWikiToDocumentAndToWiki(wikiMarkup); 
		
		convertWikiToRtfAndToWiki(wikiMarkup); 
	}

	public void testNewLinesWithCaretReturn() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("testNewLinesWithCaretReturn.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testPreFormatted2() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("preFormatted.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	/**
	 * Both round trips must yield the corrected heading form stored in heading_error_res.wki.
	 */
	public void testExtendedHeadingBug() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("heading_error.wki");
		
		String expectedMarkup = readStringDocument("heading_error_res.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testComplexTable() throws IOException, BadLocationException {
		// Tables read from RTF: in the expected string the four-backslash literals are wiki line
		// breaks inside the first cell, and the first row ends with a cell that holds only a
		// space.
		byte[] document = readRtfDocument("simpleTableRows.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = "Some tables: \r\n" + 
							"[{Table\r\n" + 
							"\r\n" + 
							"|First row\\\\ \\\\cell1| \r\n" + 
							"|Second row cell 1|Second row cell 2\r\n" + 
							"\r\n" + 
							"}]\r\n" + 
							"\r\n" + 
							"Normal text\r\n" + 
							"[{Table\r\n" + 
							"\r\n" + 
							"|Table again|Cell 2|Cell 3\r\n" + 
							"\r\n" + 
							"}]";
		assertEquals(wikiMarkup, markup);

		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	/**
	 * Only loads the fixture and checks it is not null; neither round-trip helper is called here.
	 */
	public void testComplexTableAndList() throws IOException {
		String wikiMarkup = readStringDocument("complexTableAndList.wki");
		assertNotNull(wikiMarkup);
	}

	public void testTableWithLinkAndEmptyCells() throws IOException, BadLocationException {
		// Header row with five columns and a body row whose link text contains a comma and whose
		// link target uses the WIKIPAGE prefix; the empty cells must survive both round trips.
		String wikiMarkup = "[{Table\r\n" + 
							"\r\n" + 
							"||column1||column2||column3||column4||column 5\r\n" + 
							"||2-1||[FREE Edition for consultants, students|WIKIPAGE:12446]|2-5\r\n" + 
							"\r\n" + 
							"}]";
		assertNotNull(wikiMarkup);
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testMultilineHeadings() throws IOException, BadLocationException {
		// A two-line heading in RTF comes out as one three-bang heading line with a wiki line
		// break between its lines, followed by the normal paragraph.
		byte[] document = readRtfDocument("multilineHeading.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = "!!!head1\\\\This heading has two lines\r\n" + 
							"normal text";
		assertEquals(wikiMarkup, markup);

		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testCSSBoxInParagraph() throws IOException, BadLocationException {
		// A CSS box written inside a paragraph is moved to lines of its own: the text before it,
		// the opening line with the style name, the box content, the closing marker and the
		// trailing text each end up on separate lines.
		String wikiMarkup = "begin%%information text in box%% text out of box";
		
		String expectedMarkup = "begin\r\n" + 
								"%%information\r\n" + 
								"text in box\r\n" + 
								"%%\r\n" + 
								"text out of box";
		
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testHeaderColumns() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("cross_headers.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testTabSection() throws IOException, BadLocationException {
		// Tab section markup is normalised on output, so tabSection_res.wki holds the expected
		// text.
		String wikiMarkup = readStringDocument("tabSection.wki");
		
		String expectedMarkup = readStringDocument("tabSection_res.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}

	public void testCollapsebox() throws IOException, BadLocationException {
		// The collapsebox body uses a bold title followed by a wiki line break; the whole block,
		// blank lines included, must be reproduced unchanged.
		String wikiMarkup = "%%collapsebox\r\n" + 
		"\r\n" +
		"__Title of the Box__ \\\\Here is the body of the box\r\n" +
		"\r\n" +
		"%%";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testColspans() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("colspans1.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testRowspans() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("rowspans1.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testRowspans2() throws IOException, BadLocationException {
		// Header cell followed by a colspan marker, and a body cell holding the rowspan marker;
		// both markers must be written back in the same cells.
		String wikiMarkup = "[{Table\r\n" + 
							"\r\n" + 
							"||Table heading|<\r\n" + 
							"|c1|c2\r\n" + 
							"|^|c3\r\n" + 
							"\r\n" + 
							"}]";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testCombinedColspan() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("combinedColspansAndRowspans.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testColspans2() throws IOException, BadLocationException {
		String wikiMarkup = readStringDocument("colspans2.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testDefHomePage() throws IOException, BadLocationException {
		// The default home page fixture is normalised, so its _res file is the expected result for
		// both round trips.
		String wikiMarkup = readStringDocument("defHomePage.wki");
		
		String expectedMarkup = readStringDocument("defHomePage_res.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}
	
	public void testCurrenciesTable() throws IOException {
		// RTF-only checks like this one run no Document round trip, which is why they declare only
		// IOException.
		byte[] document = readRtfDocument("currencies.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = readStringDocument("currencies.wki");
		assertEquals(wikiMarkup, markup);
	}
	
	public void testI18n() throws IOException {
		// The RTF fixture's non-ASCII text must decode to exactly the UTF-8 text of the matching
		// .wki file.
		byte[] document = readRtfDocument("i18n_test.rtf");

		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = readStringDocument("i18n_test.wki");
		assertEquals(wikiMarkup, markup);
	}
	
	public void testI18nInLinks() throws IOException, BadLocationException {
		// Non-ASCII link text must pass unchanged through the editor kit and through RTF encoding
		// and decoding.
		String wikiMarkup = "[子曰：「學而時習之，不亦說乎|http://wiki.example]";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testChinese4byteChars() throws IOException {
		// Same RTF-to-wiki comparison as the i18n test, using the Chinese fixture.
		byte[] document = readRtfDocument("chinese_test.rtf");

		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = readStringDocument("chinese_test.wki");
		assertEquals(wikiMarkup, markup);
	}
	
	public void testWord2003Table() throws IOException {
		byte[] document = readRtfDocument("testTableMadeInWord2003.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = readStringDocument("testTableMadeInWord2003.wki");
		assertEquals(wikiMarkup, markup);
	}

	public void testCSSStyles() throws IOException, BadLocationException {
		// Background-color spans nested in bold, next to a wiki line break and a link between
		// spans, must survive both round trips unchanged.
		String wikiMarkup = "__%%(background-color:yellow)FREE Download%%__\\\\%%(background-color:yellow)Want to try codeBeamer in your own infrastructure? %%[Download|http://vendor.example/products/download.html#download]%%(background-color:yellow) it for free and install it in minutes.%%";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testCSSGraph() throws IOException, BadLocationException {
		// CSS styles nested inside list items within an outer CSS box must round-trip unchanged.
		String wikiMarkup = "%%graphBars-#F0C000-70\r\n" + 
							"*%%gBar 20 %% apples\r\n" + 
							"*%%gBar 40 %% peers\r\n" + 
							"*%%gBar 60 %% bananas\r\n" + 
							"%%";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testSemicolon() throws IOException, BadLocationException {
		// A definition-style line starting with a semicolon, followed by a wiki line break and
		// italic text, must be written back verbatim.
		String wikiMarkup = "Which would be seen as\r\n" + 
				"; \\\\:''Comment here.''";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}

	public void testExternalPictureLink() throws IOException, BadLocationException {
		// An image link whose text and target are the same URL with a query string, plus a bare
		// external link and a BUG reference, must all be kept exactly.
		String wikiMarkup = "[http://wiki.example/cb/displayDocument/Uranus_spin.png?doc_id=23262|http://wiki.example/cb/displayDocument/Uranus_spin.png?doc_id=23262]\r\n" + 
				"\r\n" + 
				"other links [http://www.vendor.example], [BUG:12345]";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testDoubleBreakAfterStyle() throws IOException, BadLocationException {
		// A style block inside preformatted text is followed by a styled span and a blank line;
		// neither round trip may add or drop a break after the style.
		String wikiMarkup = "{{{\r\n" +
							"%%red\r\n" +
							"This is red text.%%\r\n" +
							"}}}\r\n" +
							"%%(color:red)This is red text.%%\r\n" +
							"\r\n" +
							"Styles for the following colors are pre-defined:";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testColorsWithItalic() throws IOException, BadLocationException {
		String wikiMarkup = "%%(color:blue)blue%% ''%%(color:cyan)cyan%%'' %%(color:gray)gray%% %%(color:green)green%% ''%%(color:magenta)magenta%%'' %%(color:orange)orange%% %%(color:pink)pink%% %%(color:red)red%% %%(color:yellow)yellow%%";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testPictureLink() throws IOException, BadLocationException {
		// A picture link form must be written back exactly as given.
		String wikiMarkup = "[!/25591!]";
		
		convertWikiToDocumentAndToWiki(wikiMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup);
	}
	
	public void testMonospacedLinks() throws IOException, BadLocationException {
		// Links inside monospace text are rewritten on output, so testMonospacedLinks_res.wki
		// holds the expected text.
		String wikiMarkup = readStringDocument("testMonospacedLinks.wki");
		
		String expectedMarkup = readStringDocument("testMonospacedLinks_res.wki");
		
		convertWikiToDocumentAndToWiki(wikiMarkup, expectedMarkup);
		
		convertWikiToRtfAndToWiki(wikiMarkup, expectedMarkup);
	}
	
	public void testMonospacedWithKeywords() throws IOException {
		// Monospace text whose content holds literal double braces comes out wrapped in double
		// braces, with the inner braces escaped by tildes.
		byte[] document = readRtfDocument("monospacedWithKeywords.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = "{{~{{Weight = Priority * Severity~}} }}";
		assertEquals(wikiMarkup, markup);
	}
	
	public void testListWithMixedLevelsType() throws IOException {
		// Lists that mix bullet and numbered levels in RTF must match
		// listWithMixedLevelsType_res.wki exactly.
		byte[] document = readRtfDocument("listWithMixedLevelsType.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = readStringDocument("listWithMixedLevelsType_res.wki");
		assertEquals(wikiMarkup, markup);
	}
	
	public void testEscaping() throws IOException {
		// Bracket and brace sequences from RTF must come out with the exact tilde escapes of the
		// expected string; the four-backslash literals are wiki line breaks between the samples.
		byte[] document = readRtfDocument("escapingTest.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = "[[word] \\\\~~[[word] \\\\{word} \\\\~~{word} \\\\~{{word~}} \\\\~~ ~{{word~}}";
		assertEquals(wikiMarkup, markup);
	}
	
	public void testWingdingFontArrows() throws IOException {
		// Arrow glyphs from the RTF fixture must come out as Unicode arrow characters, and the two
		// paragraphs as bullet list items.
		byte[] document = readRtfDocument("arrowsTest.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = "Arrow translation, → , ←:\r\n" + 
							"*is created by typing hypen, hyphen, greater-than sign ( - - > )\r\n" + 
							"*is created by typing less-than sign, hyphen, hyphen ( < - - )";
		assertEquals(wikiMarkup, markup);
	}
	
	public void testCurlyBrackets() throws IOException {
		// Braces and a vertical bar in monospace runs must split into separate double-brace runs
		// with italic between them, and the second item must keep its braces unescaped inside one
		// monospace run.
		byte[] document = readRtfDocument("testCurlyBracket.rtf");
		
		String markup = wikiToRtfConverter.rtfToWikiMarkup(document, null, null);	
		assertNotNull(markup);
		
		String wikiMarkup = "*Projection: .{{~{}}''{{alias}}''{{|}}''{{expression}}''{{}  }}Is is special operator on collections, that iterates over the collection and creates a new collection by evaluating the specified (sub-) expression for each element ''{{alias}}'' of the original collection.\r\n" + 
							"*{{assignedTo.{member|member.name} }}";
		assertEquals(wikiMarkup, markup);
	}
	
	/**
	 * Parses the markup into a new default document of a WikiEditorKit built with a null argument,
	 * writes it back starting at offset 0, and requires the result to equal the input exactly.
	 */
	protected void convertWikiToDocumentAndToWiki(String wikiMarkup) throws IOException, BadLocationException {
	
		WikiEditorKit wikiEditorKit = new WikiEditorKit(null);
		Document doc = wikiEditorKit.createDefaultDocument();
		
		StringReader input = new StringReader(wikiMarkup);
		wikiEditorKit.read(input, doc, 0);
		// Only clears the local reference; nothing below reads the reader again.
		input = null;
		
		StringWriter output = new StringWriter();		
		wikiEditorKit.write(output, doc, 0, -1);
		
		String generatedWikiMarkup = output.toString();
		assertNotNull(generatedWikiMarkup);
		
		assertEquals(wikiMarkup, generatedWikiMarkup);
	}

	/**
	 * Converts markup to RTF bytes and straight back with the shared converter; the result must
	 * equal the input exactly.
	 */
	protected void convertWikiToRtfAndToWiki(String wikiMarkup) {
		byte[] rtf = wikiToRtfConverter.wikiMarkupToRtf(wikiMarkup, null);
		
		String generatedWikiMarkup = wikiToRtfConverter.rtfToWikiMarkup(rtf, null, null);	
		assertNotNull(generatedWikiMarkup);
		
		assertEquals(wikiMarkup, generatedWikiMarkup);
	}

	protected String readStringDocument(String fileName) throws IOException {
		// The leading slash makes getResourceAsStream resolve the name from the classpath root
		// instead of from this class's package.
		String fullName = "/com/oblavel/codebeamer/text/rtf/resources/" + fileName;
		
		InputStream inputStream = getClass().getResourceAsStream(fullName);
		// The full path is used as the assertion message, so a missing fixture fails with its name
		// instead of a later null dereference.
		assertNotNull(fullName, inputStream);
		
		try {
			// Decoded as UTF-8 with no line-ending change, so fixtures must keep the CRLF
			// sequences the converter produces.
			String output = IOUtils.toString(inputStream, "UTF-8");
			assertNotNull(output);
			
			return output;
		} finally {
			// Runs even when reading fails, so a failing read does not leave the resource stream
			// open.
			inputStream.close();
		}
	}
	
	/**
	 * Same lookup as readStringDocument but returns the raw bytes undecoded, since they go
	 * straight to rtfToWikiMarkup.
	 */
	protected byte[] readRtfDocument(String fileName) throws IOException {
		String fullName = "/com/oblavel/codebeamer/text/rtf/resources/" + fileName;
		
		InputStream inputStream = getClass().getResourceAsStream(fullName);
		assertNotNull(fullName, inputStream);
		
		try {
			byte[] output = IOUtils.toByteArray(inputStream);
			
			return output;
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Same Document round trip as the one-argument version, except that the output is compared
	 * with expectedMarkup; a null expectedMarkup falls back to the input, which makes it behave
	 * like the one-argument overload. Changes to one overload need to be mirrored in the other.
	 */
	protected void convertWikiToDocumentAndToWiki(String wikiMarkup, String expectedMarkup) throws IOException, BadLocationException {
	
		WikiEditorKit wikiEditorKit = new WikiEditorKit(null);
		Document doc = wikiEditorKit.createDefaultDocument();
		
		StringReader input = new StringReader(wikiMarkup);
		wikiEditorKit.read(input, doc, 0);
		input = null;
		
		StringWriter output = new StringWriter();		
		wikiEditorKit.write(output, doc, 0, -1);
		
		String generatedWikiMarkup = output.toString();
		assertNotNull(generatedWikiMarkup);
		
		assertEquals(expectedMarkup == null ? wikiMarkup : expectedMarkup, generatedWikiMarkup);
	}

	/**
	 * RTF round trip that accepts a normalised expected result; as above, null expectedMarkup
	 * means the output must equal the input.
	 */
	protected void convertWikiToRtfAndToWiki(String wikiMarkup, String expectedMarkup) {
		byte[] rtf = wikiToRtfConverter.wikiMarkupToRtf(wikiMarkup, null);
		
		String generatedWikiMarkup = wikiToRtfConverter.rtfToWikiMarkup(rtf, null, null);	
		assertNotNull(generatedWikiMarkup);
		
		assertEquals(expectedMarkup == null ? wikiMarkup : expectedMarkup, generatedWikiMarkup);
	}
	
}
