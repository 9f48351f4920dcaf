/*
 * Checks that InterwikiLinkParser and ReferenceElement turn a typed link into a rendered element:
 * a span holding an anchor and, when an icon is expected, an img, or an error element when no
 * object is attached. Each test asks the inherited helpers for a wiki context and a populated DTO.
 * It parses the DTO's URL link together with its interwiki link, with the square brackets trimmed,
 * then passes the resulting element and the DTO to render, which attaches the DTO and renders the
 * element in place. Broken-link cases build a fresh DTO that has only an id and render with null.
 * The two assertion helpers at the end hold the expected shape shared by all cases.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.InterwikiLinkParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

/**
 * createWikiContext, the findPopulated lookups and trimInterwikiLinkSquareBrackets are not
 * declared here, so they come from AbstractWikiTests or a type above it.
 */
public class InterwikiLinkRendererTests extends AbstractWikiTests {

	/*
	 * We don't want extra (erroneous) spaces in the link text.
	 */
	public void testLinksWithWhitespace() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();
		final ProjectDto project= findPopulatedProject();

		// The replacements below assume this link contains a colon after its type and a closing
		// square bracket. StringUtils.replace changes every occurrence, not just the first.
		final String nicelyFormattedInterwikiLink= project.getInterwikiLink();

		/*
		 * Add extra spaces to the interwiki link.
		 */
		final String linkWithLeadingSpace= StringUtils.replace(nicelyFormattedInterwikiLink, ":", ":  ");

		// The anchor text must still equal the project name exactly, so two spaces inserted after
		// the colon must not reach the rendered text.
		Element element= InterwikiLinkParser.parse(wikiContext, "PROJ", project.getUrlLink(), trimInterwikiLinkSquareBrackets(linkWithLeadingSpace));
		assertValidInterwikiLinkElement(render(wikiContext, element, project), project.getName(), project.getUrlLink(), project.getIconUrl());

		// The spaces are inserted before the closing bracket, so once the brackets are trimmed
		// they end up at the end of the link text.
		final String linkWithTailingSpace= StringUtils.replace(nicelyFormattedInterwikiLink, "]", "  ]");
		element= InterwikiLinkParser.parse(wikiContext, "PROJ", project.getUrlLink(), trimInterwikiLinkSquareBrackets(linkWithTailingSpace));
		assertValidInterwikiLinkElement(render(wikiContext, element, project), project.getName(), project.getUrlLink(), project.getIconUrl());

		// This starts from the leading-space variant, so this case puts padding on both sides of
		// the link target.
		final String linkWithSurroundingSpace= StringUtils.replace(linkWithLeadingSpace, "]", "  ]");
		element= InterwikiLinkParser.parse(wikiContext, "PROJ", project.getUrlLink(), trimInterwikiLinkSquareBrackets(linkWithSurroundingSpace));
		assertValidInterwikiLinkElement(render(wikiContext, element, project), project.getName(), project.getUrlLink(), project.getIconUrl());
	}

	/*
	 * Ensure the HTML entities are quoted properly in the link
	 */
	public void testLinksWithHtmlEntities() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();
		final ProjectDto project= findPopulatedProject();

		/*
		 * Add some quotable entities to the annotation text
		 */
		final Element element= InterwikiLinkParser.parse(wikiContext, "PROJ", project.getUrlLink(), "Hello & bello < baratom");
		// The anchor text is expected to hold the entity form itself ("&amp;", "&lt;"), not the
		// raw characters. The escaping therefore happens when the link text is stored, not only
		// when it is output.
		assertEquals("Hello &amp; bello &lt; baratom", render(wikiContext, element, project).getChild("a").getText());
	}

	/*
	 * CB links are not parsed into interwiki link elements.
	 */
	public void testCbLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		// Both the short path and the one with a query string return null for the CB type, so no
		// element is created at all.
		assertNull(InterwikiLinkParser.parse(wikiContext, "CB", "/user", "A local link"));

		assertNull(InterwikiLinkParser.parse(wikiContext, "CB", "/proj/doc/upload.do?doc_id=1611", "Upload by clicking here"));
	}

	public void testProjLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		ProjectDto project= findPopulatedProject();
		// The project has an icon URL, so the rendered span is expected to hold two children: the
		// anchor and an img.
		Element element= InterwikiLinkParser.parse(wikiContext, "PROJ", project.getUrlLink(), trimInterwikiLinkSquareBrackets(project.getInterwikiLink()));
		assertValidInterwikiLinkElement(render(wikiContext, element, project), project.getName(), project.getUrlLink(), project.getIconUrl());

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		project= new ProjectDto();
		// A bare DTO with only an id still supplies URL and interwiki links for the parser. Render
		// gets null instead of this DTO, so the reference has no object and must render the error
		// form.
		project.setId(new Integer(123456));
		element= InterwikiLinkParser.parse(wikiContext, "PROJ", project.getUrlLink(), trimInterwikiLinkSquareBrackets(project.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testPersonalWikiPageLink() {
		// Personal and project wiki pages run through the same set of cases in testWikiPageLink.
		testWikiPageLink(findPopulatedPersonalWikiPage());
	}

	public void testProjectWikiPageLink() {
		testWikiPageLink(findPopulatedProjectWikiPage());
	}

	protected void testWikiPageLink(WikiPageDto personalOrProjectWikiPage) {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		// The populated page must carry additional info, otherwise this line throws. Its revision
		// is the explicit version used in the versioned cases below.
		String version= personalOrProjectWikiPage.getAdditionalInfo().getRevision();
		// The Japanese characters make the section name non-ASCII. It is URL-encoded in the URL
		// link and escaped in a different way in the expected href.
		final String section= "My second paragraph " + TestObjectFactory.createJapaneseCharacters();
		Element element;
		String urlLinkWithVersion;
		String interwikiLinkWithVersion;
		String interwikiLinkWithSection;

		/*
		 * Valid link without version
		 */
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", personalOrProjectWikiPage.getUrlLink(), trimInterwikiLinkSquareBrackets(personalOrProjectWikiPage.getInterwikiLink()));
		// Passing null as the icon means the span must contain exactly one child, the anchor.
		assertValidInterwikiLinkElement(render(wikiContext, element, personalOrProjectWikiPage), personalOrProjectWikiPage.getName(), personalOrProjectWikiPage.getUrlLink(), null);

		/*
		 * Valid link with HEAD version
		 */
		urlLinkWithVersion= personalOrProjectWikiPage.getUrlLink()+ "/" + "HEAD";
		// The interwiki form carries the version through getInterwikiLinkVersioned. The expected
		// href is compared against getUrlLinkVersioned, not against the URL string built just
		// above.
		interwikiLinkWithVersion= personalOrProjectWikiPage.getInterwikiLinkVersioned("HEAD");
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithVersion, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersion));
		assertValidInterwikiLinkElement(render(wikiContext, element, personalOrProjectWikiPage), personalOrProjectWikiPage.getName(), personalOrProjectWikiPage.getUrlLinkVersioned("HEAD"), null);

		/*
		 * Valid link with given version
		 */
		urlLinkWithVersion= personalOrProjectWikiPage.getUrlLink() + "/" + version;
		interwikiLinkWithVersion= personalOrProjectWikiPage.getInterwikiLinkVersioned(version);
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithVersion, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersion));
		assertValidInterwikiLinkElement(render(wikiContext, element, personalOrProjectWikiPage), personalOrProjectWikiPage.getName(), personalOrProjectWikiPage.getUrlLinkVersioned(version), null);

		/*
		 * Valid link with UTF section name
		 */
		String urlLinkWithSection= personalOrProjectWikiPage.getUrlLink() + "#" + URLCoder.encode(section);
		// The section is placed before the closing bracket, so "[X]" becomes "[X#My second
		// paragraph …]".
		interwikiLinkWithSection= StringUtils.replace(personalOrProjectWikiPage.getInterwikiLink(), "]", "#" + section + "]");
		// The parser receives the URL-encoded fragment, but the expected href ends in "#section-"
		// followed by the JspWiki-style escaped heading. Rendering therefore rewrites the fragment
		// instead of keeping the encoded form.
		String urlLinkWithSectionRewritten= personalOrProjectWikiPage.getUrlLink() + "#section-" + ReferenceElement.escapeJspWikiStyleHeadingString(section);
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithSection, trimInterwikiLinkSquareBrackets(interwikiLinkWithSection));
		assertValidInterwikiLinkElement(render(wikiContext, element, personalOrProjectWikiPage), personalOrProjectWikiPage.getName(), urlLinkWithSectionRewritten, null);

		/*
		 * Valid link with section and version
		 */
		String urlLinkWithVersionAndSection= personalOrProjectWikiPage.getUrlLink()+ "/" + "HEAD" + "#" + URLCoder.encode(section);
		// Version and section together read "/HEAD#section" inside the brackets. The expected href
		// appends the rewritten fragment to the versioned URL.
		String interwikiLinkWithVersionAndSection= StringUtils.replace(personalOrProjectWikiPage.getInterwikiLink(), "]", "/HEAD#" + section + "]");
		String urlLinkWithVersionAndSectionRewritten= personalOrProjectWikiPage.getUrlLinkVersioned("HEAD") + "#section-" + ReferenceElement.escapeJspWikiStyleHeadingString(section);
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithVersionAndSection, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersionAndSection));
		assertValidInterwikiLinkElement(render(wikiContext, element, personalOrProjectWikiPage), personalOrProjectWikiPage.getName(), urlLinkWithVersionAndSectionRewritten, null);

		// The same combination, this time with the page's actual revision instead of HEAD.
		urlLinkWithVersionAndSection= personalOrProjectWikiPage.getUrlLink() + "/" + version + "#" + URLCoder.encode(section);
		interwikiLinkWithVersionAndSection= StringUtils.replace(personalOrProjectWikiPage.getInterwikiLink(), "]", "/" + version + "#" + section + "]");
		urlLinkWithVersionAndSectionRewritten= personalOrProjectWikiPage.getUrlLinkVersioned(version) + "#section-" + ReferenceElement.escapeJspWikiStyleHeadingString(section);
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithVersionAndSection, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersionAndSection));
		assertValidInterwikiLinkElement(render(wikiContext, element, personalOrProjectWikiPage), personalOrProjectWikiPage.getName(), urlLinkWithVersionAndSectionRewritten, null);

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		personalOrProjectWikiPage= new WikiPageDto();
		// From here on the page has only an id, and every case is rendered with null, so each one
		// must produce the error element.
		personalOrProjectWikiPage.setId(new Integer(123456));
		// The value only changes the link strings. No DTO is rendered, so it has no effect on the
		// outcome.
		version= "17";

		/*
		 * Erroneous link without version
		 */
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", personalOrProjectWikiPage.getUrlLink(), trimInterwikiLinkSquareBrackets(personalOrProjectWikiPage.getInterwikiLink()));
		// A version-less link to an object that is not attached must fail in the same way as the
		// versioned ones below.
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		/*
		 * Erroneous link with HEAD version
		 */
		urlLinkWithVersion= personalOrProjectWikiPage.getUrlLink()+ "/" + "HEAD";
		interwikiLinkWithVersion= personalOrProjectWikiPage.getInterwikiLinkVersioned("HEAD");
		// Unlike the valid cases, the interwiki text here is passed with its brackets still on.
		// The result must still be the error element.
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithVersion, interwikiLinkWithVersion);
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		/*
		 * Erroneous with given version
		 */
		urlLinkWithVersion= personalOrProjectWikiPage.getUrlLink() + "/" + version;
		interwikiLinkWithVersion= personalOrProjectWikiPage.getInterwikiLinkVersioned(version);
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithVersion, interwikiLinkWithVersion);
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		/*
		 * Erroneous link with UTF section name
		 */
		urlLinkWithSection= personalOrProjectWikiPage.getUrlLink() + "#" + URLCoder.encode(section);
		interwikiLinkWithSection= StringUtils.replace(personalOrProjectWikiPage.getInterwikiLink(), "]", "#" + section + "]");
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithSection, interwikiLinkWithSection);
		// A section fragment alone does not rescue a link with no object behind it.
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		/*
		 * Erroneous link with section and version
		 */
		urlLinkWithVersionAndSection= personalOrProjectWikiPage.getUrlLink()+ "/" + "HEAD" + "#" + URLCoder.encode(section);
		interwikiLinkWithVersionAndSection= StringUtils.replace(personalOrProjectWikiPage.getInterwikiLink(), "]", "/HEAD#" + section + "]");
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithVersionAndSection, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersionAndSection));
		// Combining HEAD with a section still yields the error element when the DTO is null.
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		urlLinkWithVersionAndSection= personalOrProjectWikiPage.getUrlLink() + "/" + version + "#" + URLCoder.encode(section);
		interwikiLinkWithVersionAndSection= StringUtils.replace(personalOrProjectWikiPage.getInterwikiLink(), "]", "/" + version + "#" + section + "]");
		element= InterwikiLinkParser.parse(wikiContext, "WIKIPAGE", urlLinkWithVersionAndSection, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersionAndSection));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testDirLink() {
		// Directories and documents share the DOC link type and are checked by the same helper.
		testDirOrDocLink(findPopulatedDirectory());
	}

	public void testDocLink() {
		testDirOrDocLink(findPopulatedArtifact());
	}

	protected void testDirOrDocLink(ArtifactDto dirOrDoc) {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		final ArtifactAdditionalInfoDto info= dirOrDoc.getAdditionalInfo();
		// Falls back to "1" when the artifact has no additional info or no revision, so the
		// versioned cases always have a value to use.
		String version=info != null && info.getRevision() != null ? info.getRevision() : "1";
		// As with wiki pages, the non-ASCII section is only used in the error cases further down.
		final String section= "My pointless section " + TestObjectFactory.createJapaneseCharacters();
		Element element;
		String urlLinkWithVersion;
		String interwikiLinkWithVersion;
		String interwikiLinkWithSection;

		/*
		 * Valid link without version
		 */
		element= InterwikiLinkParser.parse(wikiContext, "DOC", dirOrDoc.getUrlLink(), trimInterwikiLinkSquareBrackets(dirOrDoc.getInterwikiLink()));
		// For artifacts the expected anchor text is getPath(), not getName().
		assertValidInterwikiLinkElement(render(wikiContext, element, dirOrDoc), dirOrDoc.getPath(), dirOrDoc.getUrlLink(), dirOrDoc.getIconUrl());

		/*
		 * Valid link with HEAD version
		 */
		urlLinkWithVersion= dirOrDoc.getUrlLink()+ "/" + "HEAD";
		interwikiLinkWithVersion= dirOrDoc.getInterwikiLinkVersioned("HEAD");
		element= InterwikiLinkParser.parse(wikiContext, "DOC", urlLinkWithVersion, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersion));
		// The versioned href comes from getUrlLinkVersioned. Only its ending is compared in
		// assertValidInterwikiLinkElement.
		assertValidInterwikiLinkElement(render(wikiContext, element, dirOrDoc), dirOrDoc.getPath(), dirOrDoc.getUrlLinkVersioned("HEAD"), dirOrDoc.getIconUrl());

		/*
		 * Valid link with given version
		 */
		urlLinkWithVersion= dirOrDoc.getUrlLink() + "/" + version;
		interwikiLinkWithVersion= dirOrDoc.getInterwikiLinkVersioned(version);
		element= InterwikiLinkParser.parse(wikiContext, "DOC", urlLinkWithVersion, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersion));
		// Checks the explicit revision, or the "1" fallback, the same way as HEAD.
		assertValidInterwikiLinkElement(render(wikiContext, element, dirOrDoc), dirOrDoc.getPath(), dirOrDoc.getUrlLinkVersioned(version), dirOrDoc.getIconUrl());

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		dirOrDoc= new ArtifactDto();
		// A bare artifact with only an id, used for the error cases that follow.
		dirOrDoc.setId(new Integer(123456));
		version= "3";

		/*
		 * Erroneous link without version
		 */
		element= InterwikiLinkParser.parse(wikiContext, "DOC", dirOrDoc.getUrlLink(), trimInterwikiLinkSquareBrackets(dirOrDoc.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		/*
		 * Erroneous link with HEAD version
		 */
		urlLinkWithVersion= dirOrDoc.getUrlLink()+ "/" + "HEAD";
		interwikiLinkWithVersion= dirOrDoc.getInterwikiLinkVersioned("HEAD");
		element= InterwikiLinkParser.parse(wikiContext, "DOC", urlLinkWithVersion, interwikiLinkWithVersion);
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		/*
		 * Erroneous with given version
		 */
		urlLinkWithVersion= dirOrDoc.getUrlLink() + "/" + version;
		interwikiLinkWithVersion= dirOrDoc.getInterwikiLinkVersioned(version);
		element= InterwikiLinkParser.parse(wikiContext, "DOC", urlLinkWithVersion, interwikiLinkWithVersion);
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		/*
		 * Erroneous link with UTF section name
		 */
		urlLinkWithVersion= dirOrDoc.getUrlLink() + "#" + URLCoder.encode(section);
		interwikiLinkWithSection= StringUtils.replace(dirOrDoc.getInterwikiLink(), "]", "#" + section + "]");
		element= InterwikiLinkParser.parse(wikiContext, "DOC", urlLinkWithVersion, interwikiLinkWithSection);
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		/*
		 * Erroneous link with section and version
		 */
		String urlLinkWithVersionAndSection= dirOrDoc.getUrlLink()+ "/" + "HEAD" + "#" + URLCoder.encode(section);
		String interwikiLinkWithVersionAndSection= StringUtils.replace(dirOrDoc.getInterwikiLink(), "]", "/HEAD#" + section + "]");
		// This combined case trims the brackets, unlike the version-only error cases above it.
		element= InterwikiLinkParser.parse(wikiContext, "DOC", urlLinkWithVersionAndSection, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersionAndSection));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));

		urlLinkWithVersionAndSection= dirOrDoc.getUrlLink() + "/" + version + "#" + URLCoder.encode(section);
		interwikiLinkWithVersionAndSection= StringUtils.replace(dirOrDoc.getInterwikiLink(), "]", "/" + version + "#" + section + "]");
		element= InterwikiLinkParser.parse(wikiContext, "DOC", urlLinkWithVersionAndSection, trimInterwikiLinkSquareBrackets(interwikiLinkWithVersionAndSection));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testTrackerLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		TrackerDto tracker= findPopulatedTracker();
		Element element= InterwikiLinkParser.parse(wikiContext, "TRACKER", tracker.getUrlLink(), trimInterwikiLinkSquareBrackets(tracker.getInterwikiLink()));
		// Tracker links render with the tracker name as text and the tracker icon, so the span has
		// two children.
		assertValidInterwikiLinkElement(render(wikiContext, element, tracker), tracker.getName(), tracker.getUrlLink(), tracker.getIconUrl());

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		tracker= new TrackerDto();
		tracker.setId(new Integer(123456));

		// A bare tracker gives a parseable link, but rendering it with null must produce the error
		// element.
		element= InterwikiLinkParser.parse(wikiContext, "TRACKER", tracker.getUrlLink(), trimInterwikiLinkSquareBrackets(tracker.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testIssueLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		TrackerItemDto trackerItem= findPopulatedTrackerItem();
		Element element= InterwikiLinkParser.parse(wikiContext, "ISSUE", trackerItem.getUrlLink(), trimInterwikiLinkSquareBrackets(trackerItem.getInterwikiLink()));
		// Issue links use the item name as text and the item icon.
		assertValidInterwikiLinkElement(render(wikiContext, element, trackerItem), trackerItem.getName(), trackerItem.getUrlLink(), trackerItem.getIconUrl());

		// render changes the element in place and returns that same element, so this read sees the
		// rendered anchor.
		String title= element.getChild("a").getAttributeValue("title");
		// The tooltip must begin with the interwiki link and include the tracker key, the status
		// line and a last-modified line. The title is passed as the assertion message so a failure
		// shows its content.
		assertTrue(title, title.startsWith(trackerItem.getInterwikiLink()));
		assertTrue(title, title.indexOf(trackerItem.getTracker().getKeyName()) != -1);
		assertTrue(title, title.indexOf("Status: " + trackerItem.getStatus().getName()) != -1);
		assertTrue(title, title.indexOf("Last Modified:") != -1);

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		trackerItem= new TrackerItemDto();
		trackerItem.setId(new Integer(123456));

		// With no DTO attached, the item-specific tooltip is never built and the error element is
		// expected instead.
		element= InterwikiLinkParser.parse(wikiContext, "ISSUE", trackerItem.getUrlLink(), trimInterwikiLinkSquareBrackets(trackerItem.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testReportLink() {
	}

	public void testForumLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		ForumDto forum= findPopulatedForum();
		Element element= InterwikiLinkParser.parse(wikiContext, "FORUM", forum.getUrlLink(), trimInterwikiLinkSquareBrackets(forum.getInterwikiLink()));
		// Forums follow the same pattern: the name as text and the forum icon.
		assertValidInterwikiLinkElement(render(wikiContext, element, forum), forum.getName(), forum.getUrlLink(), forum.getIconUrl());

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		forum= new ForumDto();
		forum.setId(new Integer(123456));

		element= InterwikiLinkParser.parse(wikiContext, "FORUM", forum.getUrlLink(), trimInterwikiLinkSquareBrackets(forum.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testFtcLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		ForumPostDto forumPost= findPopulatedForumPost();
		Element element= InterwikiLinkParser.parse(wikiContext, "FTC", forumPost.getUrlLink(), trimInterwikiLinkSquareBrackets(forumPost.getInterwikiLink()));
		// The expected text for an FTC link is the post subject.
		assertValidInterwikiLinkElement(render(wikiContext, element, forumPost), forumPost.getSubject(), forumPost.getUrlLink(), forumPost.getIconUrl());

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		forumPost= new ForumPostDto();
		forumPost.setId(new Integer(123456));
		// The thread id is set as well as the id before the link getters are called on this bare
		// post.
		forumPost.setThreadId(new Integer(123456));

		element= InterwikiLinkParser.parse(wikiContext, "FTC", forumPost.getUrlLink(), trimInterwikiLinkSquareBrackets(forumPost.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testBuildLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		BuildDto build= findPopulatedBuild();
		Element element= InterwikiLinkParser.parse(wikiContext, "BUILD", build.getUrlLink(), trimInterwikiLinkSquareBrackets(build.getInterwikiLink()));
		// Builds use their name as the anchor text.
		assertValidInterwikiLinkElement(render(wikiContext, element, build), build.getName(), build.getUrlLink(), build.getIconUrl());

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		build= new BuildDto();
		build.setId(new Integer(123456));

		element= InterwikiLinkParser.parse(wikiContext, "BUILD", build.getUrlLink(), trimInterwikiLinkSquareBrackets(build.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testBuildLogLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		BuildLogDto buildLog= findPopulatedBuildLog();
		Element element= InterwikiLinkParser.parse(wikiContext, "BUILDLOG", buildLog.getUrlLink(), trimInterwikiLinkSquareBrackets(buildLog.getInterwikiLink()));
		// The anchor text for a build log is its short description.
		assertValidInterwikiLinkElement(render(wikiContext, element, buildLog), buildLog.getShortDescription(), buildLog.getUrlLink(), buildLog.getIconUrl());

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		buildLog= new BuildLogDto();
		buildLog.setId(new Integer(123456));

		element= InterwikiLinkParser.parse(wikiContext, "BUILDLOG", buildLog.getUrlLink(), trimInterwikiLinkSquareBrackets(buildLog.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	public void testSrcLink() {
	}

	public void testUserLink() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();

		UserDto user= findPopulatedUser();
		Element element= InterwikiLinkParser.parse(wikiContext, "USER", user.getUrlLink(), trimInterwikiLinkSquareBrackets(user.getInterwikiLink()));
		// User links use the user name as text and the user icon.
		assertValidInterwikiLinkElement(render(wikiContext, element, user), user.getName(), user.getUrlLink(), user.getIconUrl());

		/*
		 * The interwiki link of deleted or non-existent objects still is correct, but invalid.
		 */
		user= new UserDto();
		user.setId(new Integer(123456));

		element= InterwikiLinkParser.parse(wikiContext, "USER", user.getUrlLink(), trimInterwikiLinkSquareBrackets(user.getInterwikiLink()));
		assertBrokenInterwikiLinkElement(render(wikiContext, element, null));
	}

	/*
	 * An alias text is shown instead of the linked object's name.
	 */
	public void testLinkAliasing() {
		final CodeBeamerWikiContext wikiContext= createWikiContext();
		final UserDto user= findPopulatedUser();

		// The Chinese and Hungarian characters check that a non-ASCII alias passes through
		// unchanged.
		final String alias= "I want to see instead of the user name" + TestObjectFactory.createChineseCharacters() + " and " + TestObjectFactory.createHungarianCharacters();

		// The alias replaces the interwiki text entirely and is passed with no type prefix. The
		// rendered anchor must show it verbatim, while the href still points to the user's URL.
		final Element element= InterwikiLinkParser.parse(wikiContext, "USER", user.getUrlLink(), alias);
		assertValidInterwikiLinkElement(render(wikiContext, element, user), alias, user.getUrlLink(), user.getIconUrl());
	}

	public void testLinkTypeSafety() {
	}

	// Helper methods ///////////////////////////////////////////////////////////////////////////

	/**
	 * Assigns the referenced object to a reference element and renders it.
	 */
	protected static Element render(final CodeBeamerWikiContext context, final Element element, final ReferableDto object) {
		// instanceof is false for null and for any plain Element, so those are returned as they
		// are without rendering.
		if (element instanceof ReferenceElement) {
			ReferenceElement reference= (ReferenceElement)element;
			// The DTO has to be set before render runs. Passing null leaves the reference without
			// an object, which is what the broken-link cases depend on.
			reference.getReference().setDto(object);
			reference.render(context);
		}
		return element;
	}

	protected static void assertValidInterwikiLinkElement(final Element element, final String expectedName, final String expectedUrl, final String expectedIconUrl) {
		// A valid link is a span that carries no attributes of its own.
		assertEquals("span", element.getName());

		assertTrue(element.getAttributes().isEmpty());
		// The child count is 1 when no icon is expected (the anchor alone) and 2 when one is
		// (anchor and img).
		assertEquals(expectedIconUrl == null ? 1 : 2, element.getChildren().size());

		final Element a= element.getChild("a");
		assertEquals("interwikilink", a.getAttributeValue("class"));
		// Every valid link must have a non-empty title attribute.
		assertTrue(StringUtils.isNotEmpty(a.getAttributeValue("title")));
		// Only the suffix of the href is compared, so any prefix the renderer adds in front of the
		// object URL is ignored.
		assertTrue(a.getAttributeValue("href").endsWith(expectedUrl));
		// getText returns the stored text, which is why the HTML-entity test expects "&amp;" and
		// "&lt;" here.
		assertEquals(expectedName, a.getText());

		if (expectedIconUrl != null) {
			final Element img= element.getChild("img");
			// The src only has to contain the icon URL, not equal it.
			assertTrue(StringUtils.contains(img.getAttributeValue("src"), expectedIconUrl));
		}
	}

	protected static void assertBrokenInterwikiLinkElement(Element element) {
		// A broken link has no child elements and carries the wiki-error class.
		assertTrue(element.getChildren().isEmpty());
		assertEquals("wiki-error", element.getAttributeValue("class"));
		// Either of the two messages is accepted. The element text is the assertion message, so a
		// failure shows what was actually rendered.
		assertTrue(element.getText(), StringUtils.contains(element.getText(), "Invalid link") || StringUtils.contains(element.getText(), "Link not available"));
	}


}
