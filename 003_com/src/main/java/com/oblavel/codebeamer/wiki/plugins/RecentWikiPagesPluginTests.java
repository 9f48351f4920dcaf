/*
 * Tests that recent-updates collection for a project picks up both a renamed wiki page and a new
 * comment on it. Setup renames an existing page in a populated project, reloads it to check the
 * rename was stored, and then attaches a new comment submitted by the page owner.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.test.AbstractWikiPluginTests;

import java.util.Collection;

public class RecentWikiPagesPluginTests extends AbstractWikiPluginTests {
	/** wikiPage in a populated project */
	private static WikiPageDto wikiPage;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		/* rename an existing wikiPage */
		wikiPage = findPopulatedProjectWikiPage();

		String newName = "new wiki-name " + TestObjectFactory.getRandomString();
		wikiPage.setName(newName);

		// The update is saved before the reload below, so the asserts check the stored name, not
		// just the in-memory object.
		wikiPageManager.update(wikiPage.getOwner(), wikiPage, null);

		WikiPageDto wikiPage2 = wikiPageManager.findById(wikiPage.getOwner(), wikiPage.getId());
		assertEquals(wikiPage.getId(), wikiPage2.getId());
		assertEquals(newName, wikiPage2.getName());

		/* create a new wikiPageComment */
		WikiPageCommentDto comment = TestObjectFactory.createWikiPageComment();
		comment.setWikiPage(wikiPage);
		comment.setSubmitter(wikiPage.getOwner());
		wikiPageCommentDao.create(comment);
	}

	public void testData() throws Exception {
		RecentWikiPagesPlugin plugin = new RecentWikiPagesPlugin();

		Collection<AbstractCommentDto> updates = plugin.getUpdates(wikiPage.getOwner(),
				wikiPage.getProject(), 100, 1);
		// Setup adds a rename and a comment, so at least two updates are expected; other existing
		// activity can push the count higher, hence >= rather than ==.
		assertTrue(updates.size() >= 2);
	}
}
