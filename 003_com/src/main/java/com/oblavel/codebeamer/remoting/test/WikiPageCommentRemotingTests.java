/*
 * Tests the wiki page comment part of the remote API. testCrud creates a comment on a random wiki
 * page, reads it back, changes its description and deletes it, comparing whole beans along the
 * way. testFinders lists one page's comments and looks one up by id. It creates a comment only
 * when the page has none and deletes only in that case, so a page's existing comments are left as
 * they were.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

public class WikiPageCommentRemotingTests extends AbstractRemotingTests {

	public void testCrud() throws AccessRightsException {
		WikiPageCommentDto comment = TestObjectFactory.createWikiPageComment();
		ArtifactDto artifact = findRandomWikiPage();
		// Here the comment is attached as an artifact, while testFinders attaches it through
		// setWikiPage.
		comment.setArtifact(artifact);
      // The submitter is taken from the page owner, so no separate user lookup is needed.
      comment.setSubmitter(artifact.getOwner());

		// Creating the WikiPageComment for the test
		comment = api.createWikiPageComment(token, comment);

		// Reading back the WikiPageComment
		WikiPageCommentDto comment2 = api.findWikiPageCommentById(token, comment.getId());
		assertNotNull(comment2.getId());
		assertEquals(comment.getId(), comment2.getId());

		// dataLength is left out of the bean comparison, and every other compared property must
		// match between the sent DTO and the one read back.
		final String[] EXCLUDED_PROPERTIES = new String[] {"dataLength"};

		assertBeanEquals(comment, comment2, EXCLUDED_PROPERTIES);

		// Updating the WikiPageComment:
		comment.setDescription("I've changed my mind. This issue is not an issue anymore.");
		api.updateWikiPageComment(token, comment);

		// Reading back the WikiPageComment:
		WikiPageCommentDto comment3 = api.findWikiPageCommentById(token, comment.getId());
		assertEquals(comment.getId(), comment3.getId());
		assertBeanEquals(comment, comment3, EXCLUDED_PROPERTIES);

		// Deleting the WikiPageComment:
		api.deleteWikiPageComment(token, comment.getId());
		// A deleted comment reads back as null rather than raising an error.
		assertNull(api.findWikiPageCommentById(token, comment.getId()));
	}

	public void testFinders() throws AccessRightsException {
		WikiPageCommentDto comment_ = TestObjectFactory.createWikiPageComment();
		WikiPageDto wikiPage = findRandomWikiPage();;
		comment_.setWikiPage(wikiPage);
      comment_.setSubmitter(wikiPage.getOwner());

		// Test "findWikiPageCommentsByWikiPageId(...)" and "findWikiPageCommentById(...)" methods:
        WikiPageCommentDto[] comments = api.findWikiPageCommentsByWikiPageId(token, comment_.getWikiPage().getId());

		// This flag records whether this test made a comment, so the cleanup at the end runs only
		// in that case.
		boolean created = false;
		if( comments.length == 0 ) {
			WikiPageCommentDto comment = TestObjectFactory.createWikiPageComment();
			comment.setWikiPage(wikiPage);
          comment.setSubmitter(wikiPage.getOwner());
			comment = api.createWikiPageComment(token, comment);
			// The list is fetched again after creation, so it now holds the new comment.
			comments = api.findWikiPageCommentsByWikiPageId(token, comment_.getWikiPage().getId());
			created = true;
		}
		// Requires at least one comment, so a random page that already has several comments also
		// passes this test.
		assertTrue(comments.length >= 1);

		WikiPageCommentDto comment = comments[0];
		WikiPageCommentDto comment2 = api.findWikiPageCommentById(token, comment.getId());
		assertEquals(comment.getId(), comment2.getId());

		// Cleanup runs only when this test made the comment, so comments that already existed are
		// never deleted.
		if( created ) {
			// delete the comment
			api.deleteWikiPageComment(token, comment.getId());
		}
	}
}
