/*
 * Exercises the wiki markup processor end to end. Most tests render markup to HTML through
 * transformToHtml with a mock request, then compare the output with fragments or exact strings
 * built from the deployment context path. Other tests check the public reference patterns directly
 * with java.util.regex, along with the static methods that rewrite wiki page ids inside markup.
 * Rendering tests need onSetUp to have created the request and the processor to have been set
 * through the setter. Random strings surround the markup under test, so a match cannot come from
 * fixed text.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Various tests for the Wikimarkup processor.
 */
public class WikiMarkupProcessorTests extends AbstractWikiTests {
	/** The Wikimarkup processor. */
	private WikiMarkupProcessor wikiMarkupProcessor;
	/** The context path of the application deployment. */
	private String contextPath = Config.getLocationURL().getContextPath();
	/** The request created for the current test. */
	private MockHttpServletRequest request;

	/**
	 * Runs the base set-up first, then builds a request for the populated user, which every
	 * rendering test that takes a request reuses.
	 */
	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
	}

	public void testBoldRendering() {
		// Only the start of the output is checked, so how the trailing " hello" renders is not
		// pinned down.
		String html = wikiMarkupProcessor.transformToHtml(request, "__BOLD__ hello", "W");
		assertTrue(html, html.startsWith("<b>BOLD</b>"));
	}

	public void testCbInterWikiLinkRendering() {
		// The document id comes from the populated artifact, so the CB: link points at existing
		// data; the test expects the application path to survive into the HTML.
		ArtifactDto doc = findPopulatedArtifact();
		String html = wikiMarkupProcessor.transformToHtml(request, "[display|CB:/proj/displayDocument/?doc_id=" + doc.getId() + "]",
				"W");

		assertTrue(html, html.indexOf("/proj/displayDocument") != -1);

		// Same check for a path ending in .do instead of a trailing slash.
		html = wikiMarkupProcessor.transformToHtml(request, "[upload|CB:/proj/doc/upload.do?doc_id=" + doc.getId() + "]", "W");

		assertTrue(html, html.indexOf("/proj/doc/upload.do") != -1);
	}

	/**
	 * Test handling of characters that are not allowed by the XML standard.
	 */
	public void testInvalidChar() {

		final String invalidCharText = new String(new byte[] {1, 2, 3});

		// Math.random makes each marker unique, so finding its rendering in the combined output
		// cannot be a coincidental match.
		final String before = "__blah" + Math.random() + "__";
		final String after = "__after" + Math.random() + "__";

		// Each marker is first rendered alone, with the overload that takes no request, so the
		// expected fragments come from the processor itself rather than from hard-coded HTML.
		String beforeRendered = wikiMarkupProcessor.transformToHtml(before, "W");
		String afterRendered = wikiMarkupProcessor.transformToHtml(after, "W");
		String html = wikiMarkupProcessor.transformToHtml(before + invalidCharText + after, "W");

		// Passing means the invalid characters neither abort rendering nor swallow the text on
		// either side of them.
		assertContains(html, beforeRendered);
		assertContains(html, afterRendered);
	}

	public void testSectionEditingLinks() {
		final UserDto user = findPopulatedUser();
		final WikiPageDto wikiPage = findPopulatedProjectWikiPage();

		// The markup mixes line endings, "\n\r" before the heading line and "\r\n" after it; per
		// the assertion below the "!" line renders as an h4.
		final String markup = "Hello!\n\r!Title of my section\r\nThis is my favourite section.";
		// This overload also takes two flags, the page and the user; the expected heading id is
		// the heading text with spaces turned into '+', so "Title of my section" gives
		// "section-Title+of+my+section".
		String html = wikiMarkupProcessor.transformToHtml(request, markup, "W", false, true, wikiPage, user);

		assertContains(html, "<h4 id=\"section-Title+of+my+section\"><span class=\"editsection\">");
		// The edit link sits under the deployment context path and is opened by a launch_url
		// onclick handler; the ampersand before section appears escaped as &amp; inside the
		// attribute.
		assertContains(html, "onclick=\"javascript:launch_url('" + contextPath + "/proj/wiki/editWikiPage.spr?doc_id=");
		assertContains(html, "&amp;section=9',null); return false;\"");
	}

	public void testWikiReferenceSubstitution() {
		// invalid ones
		assertFalse(WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("[WIKIPAGE-1234]").matches());
		assertFalse(WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("WIKIPAGE:1234").matches());

		// valid ones
		Matcher matcher = WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("Bla bla [ My page | WIKIPAGE : 1234 ] bla");
		assertTrue(matcher.find());
		assertEquals("1234", matcher.group(1));

		matcher = WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("Bla bla [My page|WIKIPAGE:4567] bla");
		assertTrue(matcher.find());
		assertEquals("4567", matcher.group(1));

		matcher = WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("[WIKIPAGE:4567]"); // old wikipage reference format
		assertTrue(matcher.find());
		assertEquals("4567", matcher.group(1));

		// The id stays the same when a '/number', '#name', '#name/number' or '|text' suffix
		// follows it.
		matcher = WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("[WIKIPAGE:4567/5]"); // old wikipage reference format with section
		assertTrue(matcher.find());
		assertEquals("4567", matcher.group(1));

		matcher = WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("[WIKIPAGE:5678#Footnote]"); // wiki page reference with section
		assertTrue(matcher.find());
		assertEquals("5678", matcher.group(1));

		matcher = WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("[WIKIPAGE:7890#Section/5]"); // wiki page reference with section, slash character in the section string
		assertTrue(matcher.find());
		assertEquals("7890", matcher.group(1));

		matcher = WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("[WIKIPAGE:6342|!1723!]");
		assertTrue(matcher.find());
		assertEquals("6342", matcher.group(1));

		// global replace test, replace content in capturing groups
		matcher = WikiMarkupProcessor.WIKIPAGE_REFERENCE_PATTERN.matcher("Test replacing [WIKIPAGE:4567/2] and [MyBio|WIKIPAGE:7890#Overview] with new Ids");
		assertTrue(matcher.find());
		StringBuffer sb = new StringBuffer();

		String firstId = matcher.group(1);
		assertEquals("4567", firstId);
		// String.replace swaps every occurrence of the id in the matched text, so
		// "[WIKIPAGE:4567/2]" becomes "[WIKIPAGE:1234/2]"; the suffix 2 differs from the id and
		// stays.
		String replacement = matcher.group().replace(firstId, "1234");
		// appendReplacement copies the text since the previous match, then the replacement; the
		// replacement holds no '$' or '\', which it would treat as group references or escapes.
		matcher.appendReplacement(sb, replacement);

		assertTrue(matcher.find());
		String secondId = matcher.group(1);
		assertEquals("7890", secondId);
		replacement = matcher.group().replace(secondId, "5678");
		matcher.appendReplacement(sb, replacement);

		// No third reference exists, so appendTail adds the remaining " with new Ids" and the
		// buffer holds the whole rewritten text.
		assertFalse(matcher.find());
		matcher.appendTail(sb);
		String result = sb.toString();
		assertEquals("Test replacing [WIKIPAGE:1234/2] and [MyBio|WIKIPAGE:5678#Overview] with new Ids", result);

		// test table of contents pattern
		matcher = WikiMarkupProcessor.TABLE_OF_CONTENTS_PATTERN.matcher("Bla bla\n[{TableOfContents title='Infoletter - Articles&Posts ?!' numbered='true' \n 61247 \n 61248 \n Test#5! \n}]");
		// The title contains '&', '?' and '!', and the header line ends with a space before its
		// newline; the pattern still finds the block.
		assertTrue(matcher.find());

		// group(1) is the body after the header line, up to the closing "}]", with one entry per
		// line and surrounding spaces kept, including a name entry such as "Test#5!".
		String content = matcher.group(1);
		assertEquals(" 61247 \n 61248 \n Test#5! \n", content);
	}

	public void testReplaceWikiPageReferences() {
		WikiPageDto old1 = new WikiPageDto();
		WikiPageDto old2 = new WikiPageDto();
		WikiPageDto new1 = new WikiPageDto();
		WikiPageDto new2 = new WikiPageDto();

		old1.setId(1234);
		old2.setId(5678);
		new1.setId(4321);
		new2.setId(8765);

		Map<WikiPageDto, WikiPageDto> replacementMap = new HashMap<WikiPageDto, WikiPageDto>(4);
		replacementMap.put(old1, new1);
		replacementMap.put(old2, new2);

		// Ids in the markup that are not among the old pages, such as 61247 and 35528, stay
		// unchanged in every result below.
		Map<Integer, WikiPageDto> lookupMap = PersistenceUtils.createLookupMap(replacementMap.keySet());
		String wikiMarkup = "Testpage [WIKIPAGE : 1234] and [MyBio | WIKIPAGE:5678] content\n Bla bla\n[{TableOfContents title='Infoletter - Articles' numbered='true' \n 61247 \n 1234 \n 35528 \n SomeName \n}]";

		// replace only the wiki page references
		String replaced1 = WikiMarkupProcessor.replaceWikiPageReferences(wikiMarkup, lookupMap, replacementMap);
		// A new String object comes back; only the bracket references change, the 1234 inside the
		// TableOfContents block is untouched, and spacing around the colon and '|' is preserved.
		assertNotSame(wikiMarkup, replaced1);
		assertEquals("Testpage [WIKIPAGE : 4321] and [MyBio | WIKIPAGE:8765] content\n Bla bla\n[{TableOfContents title='Infoletter - Articles' numbered='true' \n 61247 \n 1234 \n 35528 \n SomeName \n}]", replaced1);

		// replace only the identifiers in {TableOfContents} markup
		String replaced2 = WikiMarkupProcessor.replaceTableOfContentsReferences(wikiMarkup, lookupMap, replacementMap);
		// The converse case: only the table-of-contents body changes, 1234 becoming 4321, while
		// the bracket references keep 1234 and 5678 and the name entry "SomeName" is kept.
		assertNotSame(wikiMarkup, replaced2);
		assertEquals("Testpage [WIKIPAGE : 1234] and [MyBio | WIKIPAGE:5678] content\n Bla bla\n[{TableOfContents title='Infoletter - Articles' numbered='true' \n 61247 \n 4321 \n 35528 \n SomeName \n}]", replaced2);

		// Each method rewrites one kind of reference, so applying both in sequence is what
		// replaces every old id here.
		String replaced3 = WikiMarkupProcessor.replaceTableOfContentsReferences(replaced1, lookupMap, replacementMap);
		assertNotSame(replaced1, replaced3);
		assertEquals("Testpage [WIKIPAGE : 4321] and [MyBio | WIKIPAGE:8765] content\n Bla bla\n[{TableOfContents title='Infoletter - Articles' numbered='true' \n 61247 \n 4321 \n 35528 \n SomeName \n}]", replaced3);
	}

	public void testBasicEmoticons() {
		// emotic string, file name
		String[][] patterns = {
			{ "(/)", "check." },
			{ "(x)", "error." },
			{ "(!)", "warning." },
			{ "(+)", "plus." },
			{ "(-)", "minus." },
			{ "(?)", "question." },
			{ "(y)", "yes." }, // thumbs up
			{ "(n)", "no." }, // thumbs down
			{ "(*)", "star." },
			{ "(heart)", "heart." },
			{ ":)", "smile." },
			{ ":-)", "smile." },
			{ ":)", "smile." },
			{ ":(", "sad." },
			{ ":-(", "sad." },
			{ ";)", "wink." },
			{ ";-)", "wink." },
			{ ":D", "grin." },
			{ ":-D", "grin." },
			{ ":O", "shocked." },
			{ ":-O", "shocked." },
			{ ":P", "tongue." },
			{ ":-P", "tongue." },
			{ "B)", "cool." },
			{ "B-)", "cool." },
			{ "B-),", "cool." }, // a comma attached, this happen when writing a sentence containing an Emoticon
			{ ":@", "angry." },
			{ ":-@", "angry." },
			{ "(angel)", "angel." },
			{ "|)", "sleeping." },
			{ "|-)", "sleeping." },
			{ "(doh)", "doh." },
			{ "(devil)", "devil." },
			{ "(rotfl)", "rotfl." }, // Rolling On The Floor Laughing
			{ ":*", "kissing." },
			{ ":-*", "kissing." },
		};

		// Each row pairs emoticon text with an image file prefix ending in a dot, so appending
		// "gif' " forms the name; "(/)" expects contextPath + "/images/emoticons/check.gif' ". A
		// repeated row such as ":)" is simply checked twice.
		for (int i = 0; i < patterns.length; ++i) {
			final String string1 = TestObjectFactory.getRandomString();
			final String string2 = TestObjectFactory.getRandomString();
			// Spaces on both sides isolate the emoticon; the "B-)," row checks that a trailing
			// comma still lets it be recognised.
			final String markup = string1 + ' ' + patterns[i][0] + ' ' + string2;
			final String html = wikiMarkupProcessor.transformToHtml(request, markup, "W");

			assertContains(html, contextPath + "/images/emoticons/" + patterns[i][1] + "gif' ");
			// the surrounding text must always be kept
			assertContains(html, string1 + ' ');
			assertContains(html, ' ' + string2);
		}

		// an emoticon immediately followed by a punctuation character is still replaced
		String string1 = TestObjectFactory.getRandomString();
		String string2 = TestObjectFactory.getRandomString();
		String emotic = ":)";
		String separator = ".";
		String markup = string1 + ' ' + emotic + separator + string2;
		String html = wikiMarkupProcessor.transformToHtml(request, markup, "W");
		// For "a :).b" the emoticon becomes an img tag with the original text in title and alt,
		// and the '.' follows the tag directly without an added space.
		assertEquals(string1 + " <img class='emoticon' src='" + contextPath + "/images/emoticons/smile.gif' title='" + emotic + "' alt='" + emotic + "' />" + separator + string2, html);

		string2 = TestObjectFactory.getRandomString();
		emotic = ":(";
		separator = "!";
		// Here the emoticon opens the markup with nothing before it and is followed by '!'.
		markup = emotic + separator + string2;
		html = wikiMarkupProcessor.transformToHtml(request, markup, "W");
		assertEquals("<img class='emoticon' src='" + contextPath + "/images/emoticons/sad.gif' title='" + emotic + "' alt='" + emotic + "' />" + separator + string2, html);

		// test with only a leading whitespace
		string1 = TestObjectFactory.getRandomString();
		emotic = ":D";
		// The emoticon ends the markup, with only a space before it.
		markup = string1 + ' ' + emotic;
		html = wikiMarkupProcessor.transformToHtml(request, markup, "W");
		assertEquals(string1 + " <img class='emoticon' src='" + contextPath + "/images/emoticons/grin.gif' title='" + emotic + "' alt='" + emotic + "' />", html);

		html = wikiMarkupProcessor.transformToHtml(request, "smile :-) sad: :(", "W");

		// Text inside {{ }} must keep its emoticon characters, so "8)" and ":)" appear literally
		// in the output.
		html = wikiMarkupProcessor.transformToHtml(request, "In the next release {{8)}} will be removed from Emoticons markup.", "W");
		assertContains(html, html, "8)");

		html = wikiMarkupProcessor.transformToHtml(request, "Hello {{:)}} world", "W");
		assertContains(html, html, ":)");
	}

	/**
	 * Tests emoticons rendered inside tables.
	 */
	public void testEmoticonsInTables() {

		// The [{Table}] block form renders with single-quoted attributes and a space after the
		// table tag; the " (n)" cell keeps its leading space before the img tag.
		final String markup = "[{Table" + "\n" + "\n" + "| (n)|abc" + "\n" + "}]";
		final String html = wikiMarkupProcessor.transformToHtml(request, markup, "W");

		String exptectedResult = new StringBuilder()
		.append("<table border='1' class='wikitable'> ").append("\n")
		.append("<tr>").append("\n")
		.append("<td> <img class='emoticon' src='").append(contextPath).append("/images/emoticons/no.gif' title='(n)' alt='(n)' /></td>")
		.append("\n")
		.append("<td>abc</td>")
		.append("\n")
		.append("</tr>").append("\n")
		.append("</table>").append("\n")
		.toString();

		assertEquals(exptectedResult, html);

		// Emoticons in table rendering
		final String markup2 = "|| Heading" + "\n" + "|(y)";
		// The '||' heading and '|' cell form gives another layout: double-quoted attributes, an
		// "odd" class on the heading row and no newline at the end.
		final String html2 = wikiMarkupProcessor.transformToHtml(request, markup2, "W");

		exptectedResult = "<table class=\"wikitable\" border=\"1\"><tr class=\"odd\"><th> Heading</th></tr>"
			+ "\n"
			+ "<tr><td><img class='emoticon' src='" + contextPath + "/images/emoticons/yes.gif' title='(y)' alt='(y)' /></td></tr>"
			+ "</table>";
		assertEquals(exptectedResult, html2);
	}

	/**
	 * Tests that replacement of an emoticon does not destroy the whole replacements
	 */
	public void testMultiEmoticons() {
		// "sad:" ends in a colon followed by a space, so it stays plain text while the two real
		// emoticons around it are replaced.
		String s = wikiMarkupProcessor.transformToHtml(request, "laugh :-) sad: :(", "W");
		assertEquals(
			"laugh <img class='emoticon' src='"
			+ contextPath + "/images/emoticons/smile.gif' title=':-)' alt=':-)' /> sad: <img class='emoticon' src='"
			+ contextPath + "/images/emoticons/sad.gif' title=':(' alt=':(' />",
			s);

		final String randomString = TestObjectFactory.getRandomString();
		// Random text between two emoticons checks that replacing the first leaves that text and
		// the second replacement intact.
		s = wikiMarkupProcessor.transformToHtml(request, "laugh :-) " + randomString + " laugh :(", "W");
		assertEquals(s,
			"laugh <img class='emoticon' src='"
			+ contextPath + "/images/emoticons/smile.gif' title=':-)' alt=':-)' /> " + randomString
			+ " laugh <img class='emoticon' src='"
			+ contextPath + "/images/emoticons/sad.gif' title=':(' alt=':(' />");

		// The same emoticon appears twice in one string, and both occurrences must be replaced,
		// not only the first.
		s = wikiMarkupProcessor.transformToHtml(request, "hallo (*) star (*) 2", "W");
		assertEquals(s,
				"hallo "
				+ "<img class='emoticon' src='" + contextPath + "/images/emoticons/star.gif' title='(*)' alt='(*)' /> star "
				+ "<img class='emoticon' src='" + contextPath + "/images/emoticons/star.gif' title='(*)' alt='(*)' /> 2");
	}

	/**
	 * The injected Wikimarkup processor.
	 *
	 * @param wikiMarkupProcessor the Wikimarkup processor to set
	 */
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}
}
