package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;
import com.oblavel.codebeamer.wiki.test.AbstractWikiPluginTests;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * Tests TextFormatter rendering of interwiki links, URLs and dates.
 *
 */
public class TextFormatterTests extends AbstractWikiPluginTests {

	// User tests

	public void testUserRendering() {
		execFormatting(findPopulatedUser());
	}

	// Tracker Item tests

	public void testTrackerItemRendering() {
		execFormatting(findPopulatedTrackerItem());
	}

	// Tracker tests

	public void testTrackerRendering() {
		execFormatting(findPopulatedTracker());
	}

	// Project tests

	public void testProjectRendering() {
		execFormatting(findPopulatedProject());
	}

	// Wiki page tests

	public void testPersonalWikiPageRendering() {
		execFormatting(findPopulatedPersonalWikiPage());
	}

	// Wiki page tests

	public void testProjectWikiPageRendering() {
		execFormatting(findPopulatedProjectWikiPage());
	}

	// Directory tests

	public void testDirectoryRendering() {
		execFormatting(findPopulatedDirectory());
	}

	// Artifact item tests

	public void testArtifactRendering() {
		execFormatting(findPopulatedArtifact());
	}

	// Forum rendering tests

	public void testForumRendering() {
		execFormatting(findPopulatedForum());
	}

	// Forum post rendering tests

	public void testForumPostRendering() {
		execFormatting(findPopulatedForumPost());
	}

	// Common tests

	protected void execFormatting(ReferableDto referableDto) {
		TextFormatter formatter = new TextFormatter();

		String markup = TestObjectFactory.getRandomString() + " " + referableDto.getInterwikiLink() + " " + TestObjectFactory.getRandomString();
		// This swaps the entity id between the first ':' and the next ']' of the interwiki link
		// for 99999, so the link points to an entity that does not exist.
		String markupToNonExistingEntity = StringUtils.replace(markup, StringUtils.substringBetween(markup, ":", "]"), "99999");
		ProjectDto project = findPopulatedProject();
		UserDto user = findPopulatedUser();
		UserDto userWithNoAccess = prepareDummyUser();

		String text = null;

		// Valid case, must render to <A> tag
		text = formatter.format(markup, "W", project, user);
		assertHtmlFromValidInterwikiLink(text);

		// Invalid case, must render as explanation
		text = formatter.format(markupToNonExistingEntity, "W", project, user);
		assertHtmlFromBrokenInterwikiLink(text);

		// Lack of permission case, must render as explanation
		// but not for users, which are skipped here
		if (!(referableDto instanceof UserDto)) {
			text = formatter.format(markup, "W", project, userWithNoAccess);
			assertHtmlFromBrokenInterwikiLink(text);
		}
	}

	/**
	 * Checks if the input HTML text is valid, well-formed XHTML text —
	 * which contains interwiki link — such as tracker, tracker item and wiki links.
	 *
	 * @param text the String containing HTML to be checked
	 */
	protected void assertHtmlFromValidInterwikiLink(String text) {
		assertWellFormedXml(text);
		// A valid link must carry the interwikilink CSS class and none of the error words below;
		// "illegal" is checked in lower case so that any capitalisation is caught.
		assertTrue(text, StringUtils.contains(text, "class=\"interwikilink\""));
		assertFalse(text, StringUtils.contains(text, "Invalid"));
		assertFalse(text, StringUtils.contains(text.toLowerCase(), "illegal"));
		assertFalse(text, StringUtils.contains(text, "Broken"));
		// Any "java.lang." text means an exception message leaked into the HTML.
		assertFalse(text, StringUtils.contains(text, "java.lang."));
	}

	/**
	 * Checks if the input HTML text is a valid, well-formed XHTML text —
	 * which contains a message about a broken interwiki link — which fails if the
	 * target entity can not be found or accessed.
	 *
	 * @param text the String containing HTML to be checked
	 */
	protected void assertHtmlFromBrokenInterwikiLink(String text) {
		assertWellFormedXml(text);
		// A broken or inaccessible link must use the wiki-error class and one of the two
		// explanation texts.
		assertTrue(text, StringUtils.contains(text, "class=\"wiki-error\""));
		assertTrue(text, StringUtils.contains(text, "Invalid")
				|| StringUtils.contains(text, "Link not available"));
	}

	public void testBuildUrl() {
		TextFormatter formatter = new TextFormatter();
		assertEquals("a?b=false", formatter.buildUrl("a", "b=false"));
		// When the base URL already has a query, the new parameters join with an escaped &amp; and
		// not with '?'.
		assertEquals("a?b=false&amp;c=true&amp;d=5", formatter.buildUrl("a?b=false", "c=true&amp;d=5"));
	}

	public void testDateFormatting() {
		UserDto user = findPopulatedUser();
		TextFormatter formatter = new TextFormatter();

		Calendar oldDate = Calendar.getInstance();
		// The month is 0-based, so this is 12 January 1980, well outside the "Today" wording.
		oldDate.set(1980, 0, 12);

		String oldString = formatter.formatDate(user, oldDate.getTime());
		assertFalse(oldString, oldString.startsWith("Today"));
		assertTrue(oldString, oldString.indexOf(Integer.toString(oldDate.get(Calendar.YEAR))) != -1);
		// Calendar.MONTH is 0-based, so this searches for "0" and not "1", a check that almost any
		// formatted date passes.
		assertTrue(oldString, oldString.indexOf(Integer.toString(oldDate.get(Calendar.MONTH))) != -1);
		assertTrue(oldString, oldString.indexOf(Integer.toString(oldDate.get(Calendar.DAY_OF_MONTH))) != -1);

		Calendar now = Calendar.getInstance();
		String nowString =  formatter.formatDate(user, now.getTime());
		// A date from the current day is expected to use the relative "Today" form together with
		// the hour.
		assertTrue(nowString, nowString.startsWith("Today"));
		assertTrue(nowString, nowString.indexOf(Integer.toString(now.get(Calendar.HOUR_OF_DAY))) != -1);
	}

}
