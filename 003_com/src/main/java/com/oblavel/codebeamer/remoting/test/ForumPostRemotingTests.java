/*
 * Exercises the forum post remote API on a live server with the inherited api and token. testCrud
 * runs create, read, update and delete on a post in an existing forum. It then creates a second
 * post whose attachment is stored and read back through separate blob calls, and finally deletes
 * the forum. testFinders adds posts and checks the limit of a finder.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Remote API tests for forum posts
 */
public class ForumPostRemotingTests extends AbstractRemotingTests {

	public void testCrud() throws IOException, AccessRightsException, ChangeVetoedException {
		ForumPostDto post = TestObjectFactory.createForumPost();

		ForumDto forum = findRandomForumItem();
		post.setForum(forum);

		// The returned DTO replaces the local one, so later lookups can use its server-assigned
		// id.
		post = api.createForumPost(token, post);

		ForumPostDto post2 = api.findForumPostById(token, post.getId());
		assertNotNull(post2);
		assertNotNull(post2.getId());
		assertEquals(post2.getSubject(), post.getSubject());

		String subject = post2.getSubject() + " updated";
		post2.setSubject(subject);

		api.updateForumPost(token, post2);

		ForumPostDto post3 = api.findForumPostById(token, post2.getId());
		assertNotNull(post3);
		assertEquals(post3.getSubject(), subject);

		api.deleteForumPost(token, post2.getId());

		assertNull(api.findForumPostById(token, post2.getId()));

		// test blob handling
		post = TestObjectFactory.createForumPost();
		post.setForum(forum);

		final String content = "Test attachment." + "-" + TestObjectFactory.getRandomString();
		final BinaryStreamDto blob = BinaryStreamDtoHelper.createFromBytes( content.getBytes());

		post.setAttachmentFileName("post-attachment.txt");

		ForumPostDto post4 = api.createForumPost(token, post);
		// The attachment bytes go in a second call keyed by the new post id, so the post must
		// exist first.
		api.saveForumPostBlob(token, post4.getId(), blob);

		ForumPostDto post5 = api.findForumPostById(token, post4.getId());
		BinaryStreamDto post5blob = api.loadForumPostBlob(token, post5.getId());

		assertEquals(post.getSubject(), post5.getSubject());

		// The loaded blob must come back as its own stream, and its bytes must equal the uploaded
		// text, whose random suffix differs between runs.
		assertNotSame(blob.getInputStream(), post5blob.getInputStream());
		assertStreamsEqual(content.getBytes(), post5blob.getInputStream());

		api.deleteForumPost(token, post5.getId());

		assertNull(api.findForumPostById(token, post5.getId()));

		// Deletes the forum that findRandomForumItem returned, so each run removes one existing
		// forum.
		api.deleteForum(token, post2.getForum().getId());

	}

	public void testFinders() throws AccessRightsException, ChangeVetoedException {
		ForumDto forum = findRandomForumItem();

		for (int i=0; i<15; ++i) {
			
			ForumPostDto post = TestObjectFactory.createForumPost();
			
			post.setForum(forum);
			post.setSubmitter(findRandomUser());

			assertNotNull(api.createForumPost(token, post));
		}

		// With a limit of 10 the finder must return between 1 and 10 posts, even though fifteen
		// were just added.
		ForumPostDto[] posts = api.findForumPostsByForum(token, forum.getId(), 10);
		assertTrue(posts.length > 0 && posts.length <= 10);
		
		for (int i=0; i<posts.length; ++i) {
			assertNotNull(posts[i].getId());
			assertFalse(StringUtils.isBlank(posts[i].getSubject()));
			assertFalse(StringUtils.isBlank(posts[i].getDescription()));
		}
	}
}
