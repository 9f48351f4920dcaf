/*
 * Exercises the wiki page part of the remote API: creating, reading, renaming and deleting pages,
 * finding them by name, parent and project, reading their history, uploading and downloading their
 * markup, and rendering markup to HTML. A central theme is link rewriting. By default, links in
 * created or uploaded content are rewritten, for example into interwiki or id-based references,
 * and recorded as entity references. The overloads ending in a false flag keep the text as
 * written. Pages go into random projects with random owners from the base class, and each test
 * checks its own writes by reading back through the same api and token.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.TestObjectFactory;

import org.apache.commons.lang.StringUtils;

public class WikiPageRemotingTests extends AbstractRemotingTests {

	@SuppressWarnings("unchecked")
	public void testCrud() throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException,
			DocumentSccException, ChangeVetoedException {
		WikiPageDto wikiPage = TestObjectFactory.createWikiPage();

		wikiPage.setProject(findRandomProject());
		wikiPage.setOwner(findRandomUser());

		// The content links to the project's own URL under the configured base address, which
		// gives the server a link to rewrite.
		String content = "This is the actual content of the ''test'' page in ["
        + Config.getCodeBeamerBaseUrl() + wikiPage.getProject().getUrlLink() + "].";

		// Creating the WikiPage for the test
		wikiPage = api.createWikiPage(token, wikiPage, content, "Created through the ''remote API''!",
				"W");

		// Reading back the WikiPage
		WikiPageDto wikiPage2 = api.findWikiPageById(token, wikiPage.getId());
		assertNotNull(wikiPage2.getId());
		assertEquals(wikiPage.getName(), wikiPage2.getName());

		// Downloading the document content
		String rewrittenContent = api.downloadWikiPage(token, wikiPage.getId(), false);

		// Check link rewrite
		assertFalse(rewrittenContent, rewrittenContent.equals(content));
		// After rewriting, the stored content must differ from what was sent and must contain the
		// project's interwiki form of the same link.
		assertTrue(rewrittenContent, rewrittenContent.contains(wikiPage.getProject().getInterwikiLink()));

		// Check reference creation
		EntityReferenceDto[] entityReferences = api.findEntityReferencesBySource(token,
				5, wikiPage.getId());
		// The single link in the content must produce exactly one entity reference whose source is
		// the new page.
		assertEquals(1, entityReferences.length);

		// Creating a WikiPage with the same name as the previous one
		WikiPageDto wikiPage3 = TestObjectFactory.createWikiPage();
		wikiPage3.setName(wikiPage.getName());
		wikiPage3.setProject(findRandomProject());
		wikiPage3.setOwner(findRandomUser());

		try {
			// Reusing the first page's name must make creation throw
			// ArtifactNameConflictException, and fail is reached only if no exception comes.
			wikiPage3 = api.createWikiPage(token, wikiPage3, content, "Created through the ''remote API''!",
					"W");
			fail("ArtifactNameConflictException is expected");
		} catch (ArtifactNameConflictException ex) {
			// Nothing to do
		}

		// Creating the WikiPage for the test - no link rewrite
		WikiPageDto wikiPage4 = TestObjectFactory.createWikiPage();
		wikiPage4.setProject(findRandomProject());
		wikiPage4.setOwner(findRandomUser());
		// The trailing false turns off link rewriting, so the stored content must equal the input
		// and no entity reference may be created.
		wikiPage4 = api.createWikiPage(token, wikiPage4, content, "Created through the ''remote API''!",
				"W", false);

		// Reading back the 4th WikiPage
		WikiPageDto wikiPage5 = api.findWikiPageById(token, wikiPage4.getId());
		assertNotNull(wikiPage5.getId());
		assertEquals(wikiPage.getName(), wikiPage2.getName());

		// Downloading the document content
		rewrittenContent = api.downloadWikiPage(token, wikiPage4.getId(), false);

		// Check link rewrite
		assertEquals(content, rewrittenContent);

		// Check reference creation
		entityReferences = api.findEntityReferencesBySource(token, 5, wikiPage4.getId());
		assertEquals(0, entityReferences.length);

		// Updating the WikiPage:
		wikiPage.setName("Remote Wiki Page" + TestObjectFactory.getRandomString());
		api.updateWikiPage(token, wikiPage);

		// Reading back the WikiPage:
		WikiPageDto wikiPage6 = api.findWikiPageById(token, wikiPage.getId());
		assertEquals(wikiPage.getName(), wikiPage6.getName());

		// Deleting the WikiPage:
		api.deleteWikiPage(token, wikiPage.getId());
		// A deleted page reads back as null.
		assertNull(api.findWikiPageById(token, wikiPage.getId()));
	}

	public void testFinders() throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException,
			DocumentSccException, ChangeVetoedException {
		WikiPageDto wikiPage = TestObjectFactory.createWikiPage();

		wikiPage.setProject(findRandomProject());
		wikiPage.setOwner(findRandomUser());
		wikiPage = api.createWikiPage(token, wikiPage, "This is the __content__ of the page!",
				"Created through the ''remote API''!", "W");

		// Test "findWikiPageByProjectAndName" method:
		WikiPageDto wikiPage2 = api.findWikiPageByProjectAndName(token, wikiPage.getProject().getId(), wikiPage
				.getName());
		// Looking up by project id and name must return the page just created.
		assertEquals(wikiPage.getId(), wikiPage2.getId());

		// Adding sub pages:
		WikiPageDto homePage = api.findWikiPageById(token, wikiPage.getProject().getWikiHomepageId());

		WikiPageDto childWikiPage1 = TestObjectFactory.createWikiPage();
		WikiPageDto childWikiPage2 = TestObjectFactory.createWikiPage();

		// Both children get the home page of the first page's project as their parent.
		childWikiPage1.setParent(homePage);
		childWikiPage2.setParent(homePage);

		childWikiPage1.setProject(findRandomProject());
		childWikiPage1.setOwner(findRandomUser());

		childWikiPage2.setProject(findRandomProject());
		childWikiPage2.setOwner(findRandomUser());

		// Creating two subpages:
		childWikiPage1 = api.createWikiPage(token, childWikiPage1, "This is the __content__ of the page!",
				"Created through the ''remote API''!", "W");
		childWikiPage2 = api.createWikiPage(token, childWikiPage2, "This is the __content__ of the page!",
				"Created through the ''remote API''!", "W");

		// find top wiki pages for a project
		WikiPageDto[] topWikiPages = api.findTopWikiPagesByProject(token, wikiPage.getProject().getId());
		// The new page is expected exactly once among the project's top pages, and other pages may
		// be listed as well.
		assertTrue(topWikiPages.length >= 1);
		int found = 0;
		for (WikiPageDto twp : topWikiPages) {
			if (twp.getId().equals(wikiPage.getId())) {
				++found;
			}
		}
		assertEquals(1, found);

		WikiPageDto[] childPages = api.findWikiPagesByParentWikiPage(token, homePage.getId());
		// Other pages may share this parent, so the count only needs to be at least two, and the
		// message shows the actual count on failure. The loop then counts only the two children
		// made here, so found must be exactly 2.
		assertTrue(Integer.toString(childPages.length), childPages.length >= 2);
		found = 0;
		for (WikiPageDto ch : childPages) {
			if (ch.getId().equals(childWikiPage1.getId()) || ch.getId().equals(childWikiPage2.getId())) {
				++found;
			}
		}
		assertEquals(2, found);

		// Creating the page must already leave at least one history entry, and every entry must
		// belong to this page.
		ArtifactHistoryEntryDto[] history = api.findWikiPageHistory(token, wikiPage.getId());
		assertTrue(history.length > 0);

		for (ArtifactHistoryEntryDto ah : history) {
			assertEquals(wikiPage.getId(), ah.getArtifact().getId());
		}
	}

	public void testUploadDownload() throws DocumentSccException, IllegalArgumentException, AccessRightsException,
			ArtifactNameConflictException, ChangeVetoedException {
		// Creating first document for the test
		WikiPageDto wikiPage = TestObjectFactory.createWikiPage();
		WikiPageDto wikiPage2 = TestObjectFactory.createWikiPage();
		WikiPageDto wikiPage3 = TestObjectFactory.createWikiPage();

		wikiPage.setProject(findRandomProject());
		wikiPage.setOwner(findRandomUser());

		// Pages two and three are created before the first one, so the page that the first page's
		// content names already exists when that link is rewritten.
		wikiPage2.setProject(findRandomProject());
		wikiPage2.setOwner(findRandomUser());

		wikiPage3.setProject(findRandomProject());
		wikiPage3.setOwner(findRandomUser());

		// Creating the second page
		wikiPage2 = api.createWikiPage(token, wikiPage2, "This is the content of the __second__ test page.",
				"Created through the ''remote API''!", "W");

		// Creating the third page
		wikiPage3 = api.createWikiPage(token, wikiPage3, "This is the content of the __third__ test page.",
				"Created through the ''remote API''!", "W");

		// Creating the first page
		wikiPage = api.createWikiPage(token, wikiPage,
				"This is the content of the __first__ test page. Here is a reference that should be overwritten: ["
						+ wikiPage2.getName() + "].", "Created through the ''remote API''!",
				"W");

		// The lines are separated by \n\r and hold two "!!" headers and three "#" items. The HTML
		// check below counts these as 2 h3 tags and 3 closing li tags, and the second header names
		// the first page.
		final String changedContent2 = "!! This is my header\n\r"
				+ "# one\n\r" + "# two\n\r" + "# three\n\r"
				+ "!! And a second header with a [" + wikiPage.getName() + "] interwiki link";
		api.uploadWikiPage(token, wikiPage2.getId(), changedContent2, "I've modified it<br/>just for fun.",
				"H");

		final String changedContent3 = "This is a reference that should __not__ be overwritten: ["
				+ wikiPage.getName() + "].";
		// The false flag uploads without rewriting, so this name link must survive exactly as
		// written.
		api.uploadWikiPage(token, wikiPage3.getId(), changedContent3, "I've modified it<br/>just for fun.",
				"H", false);

		// Downloading the WikiPage content again
		final String downloadedContentRaw = api.downloadWikiPage(token, wikiPage2.getId(), false);
		// A raw download returns the markup, with the start of the uploaded text intact.
		assertTrue(downloadedContentRaw.startsWith("!! This is my header\n\r# one"));

		// With the flag set to true the download is rendered HTML, which is why h3 and li tags can
		// be counted.
		final String downloadedContentHtml = api.downloadWikiPage(token, wikiPage2.getId(), true);
		assertEquals(2, StringUtils.countMatches(downloadedContentHtml, "<h3"));
		assertEquals(3, StringUtils.countMatches(downloadedContentHtml, "</li>"));

		// Testing uploading WikiPage again and checking if references are OK
		{
			// make sure that the references were rewritten to id based ones
			String nameTypeReference = "[" + wikiPage2.getName() + "]";
			// An id-based reference keeps the name and adds the WIKIPAGE type and id after a pipe,
			// so a page named Foo with id 42 becomes [Foo|WIKIPAGE:42].
			String idTypeReference = "[" + wikiPage2.getName() + "|WIKIPAGE:" + wikiPage2.getId() + "]";
	
			final String downloadedContentRaw2 = api.downloadWikiPage(token, wikiPage.getId(), false);
			assertFalse(StringUtils.contains(downloadedContentRaw2, nameTypeReference));
			assertTrue(StringUtils.contains(downloadedContentRaw2, idTypeReference));
	
			nameTypeReference = "[" + wikiPage.getName() + "]";
			idTypeReference = "[" + wikiPage.getName() + "|WIKIPAGE:" + wikiPage.getId() + "]";
	
			// downloadedContentRaw holds the second page's content fetched earlier, and its link
			// to the first page must also have been rewritten by the default upload.
			assertFalse(StringUtils.contains(downloadedContentRaw, nameTypeReference));
			assertTrue(StringUtils.contains(downloadedContentRaw, idTypeReference));
		}

		// make sure that the reference was kept name based
		{
			String nameTypeReference = "[" + wikiPage.getName() + "]";
			String idTypeReference = "[" + wikiPage.getName() + "|WIKIPAGE:" + wikiPage.getId() + "]";
			final String downloadedContentRaw3 = api.downloadWikiPage(token, wikiPage3.getId(), false);
			// The third page was uploaded with rewriting off, so only the plain name reference may
			// appear.
			assertTrue(StringUtils.contains(downloadedContentRaw3, nameTypeReference));
			assertFalse(StringUtils.contains(downloadedContentRaw3, idTypeReference));
		}
	}

	public void testRenderContent() throws Exception {
		String html = api.renderContent(token, "!!My title\n"
			+ "This text is in __bold__!\n"
			+ "And this one is ''italic''.\n"
			+ "#one \n#two");
		assertTrue(StringUtils.isNotBlank(html));
		// Each markup form maps to fixed HTML: "!!" becomes an h3 whose id is "section-" plus the
		// title with spaces turned into '+'. Double underscores become b, doubled quotes become i,
		// and "#" lines become li.
		assertTrue(StringUtils.contains(html, "<h3 id=\"section-My+title\">My title</h3>"));
		assertTrue(StringUtils.contains(html, "<b>bold</b>"));
		assertTrue(StringUtils.contains(html, "<i>italic</i>"));
		assertTrue(StringUtils.contains(html, "<li>two</li>"));

		ProjectDto project = findRandomProject();
		TrackerItemDto trackerItem = findRandomTrackerItem();
		WikiPageDto wikiPage = findRandomWikiPage();

		html = api.renderContent(token, "This is a project link: " + project.getInterwikiLink() + " " +
			"And a tracker item link: " + trackerItem.getInterwikiLink() + " " +
			"And a wiki page: "+ wikiPage.getInterwikiLink() +"");
		assertTrue(StringUtils.isNotBlank(html));
		// Each interwiki link must render to an href that ends in "/cb" plus the entity's URL
		// path, and [^"]+ allows any base address before it.
		assertTrue(html, html.matches(".*href=\"[^\"]+/cb" + project.getUrlLink() + "\".*"));
		assertTrue(html, html.matches(".*href=\"[^\"]+/cb" + trackerItem.getUrlLink() + "\".*"));
		assertTrue(html, html.matches(".*href=\"[^\"]+/cb" + wikiPage.getUrlLink() + "\".*"));

		html = api.renderContent(token, "This is an external link: [http://www.vendor.example]");
		assertTrue(html, StringUtils.isNotBlank(html));
		// The bracketed URL must occur exactly twice in the HTML, and no gif may appear in it.
		assertEquals(html, 2, StringUtils.countMatches(html, "http://www.vendor.example"));
		assertFalse(html, StringUtils.contains(html, "gif"));
	}
}
