/*
 * Tests the forum remote API on a live server. testCrud creates a forum in a random project,
 * copies it as a template into a second forum, then deletes both and checks they are gone.
 * testFinders and testStats list the forums of a random existing project and check each one's key
 * name or statistics.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Remote API tests for forums
 */
public class ForumRemotingTests extends AbstractRemotingTests {

	public void testCrud() throws AccessRightsException, ChangeVetoedException {
		ForumDto forum = TestObjectFactory.createForum();

		forum.setProject(findRandomProject());

		forum = api.createForum(token, forum);

		ForumDto forum1 = api.findForumById(token, forum.getId());
		assertNotNull(forum1);
		assertEquals(forum.getId(), forum1.getId());
		assertEquals(forum.getName(), forum1.getName());

		{

			ForumDto forum2 = TestObjectFactory.createForum();

			forum2.setProject(forum1.getProject());
			// The key name gets a fresh three-character random suffix, so the copy differs from
			// the template forum.
			forum2.setKeyName("FRM" + TestObjectFactory.getRandomString(3));

			String name = forum2.getName();

			forum2 = api.createForumFromTemplate(token, forum2, forum1.getId());
			forum2 = api.findForumById(token, forum2.getId());

			assertNotNull(forum2);
			// The copy keeps the name set on forum2 before the call, not the template's name.
			assertEquals(forum2.getName(), name);

			api.deleteForum(token, forum1.getId());

			assertNull(api.findForumById(token, forum1.getId()));

			api.deleteForum(token, forum2.getId());

			assertNull(api.findForumById(token, forum2.getId()));
		}

	}

	public void testFinders() throws AccessRightsException {

		// load a random (existing) project
		ProjectDto project = findRandomProject();

		// now find all the forums in this project
		ForumDto[] forums = api.findForumsByProject(token, project.getId());
		// Fails if the chosen project has no forums, so the test data must provide at least one.
		assertTrue(forums.length > 0);

		for (int i=0; i<forums.length; ++i) {
			assertNotNull(forums[i].getId());
			assertFalse(StringUtils.isBlank(forums[i].getKeyName()));
		}
	}

	public void testStats() throws AccessRightsException {

		// load a random (existing) project
		ProjectDto project = findRandomProject();

		// now find all the forums in this project
		ForumDto[] forums = api.findForumsByProject(token, project.getId());
		assertTrue(forums.length > 0);

		for (int i=0; i<forums.length; ++i) {
			// load the stats
			ForumStatsDto forumStats = api.findStatsByForumId(token, forums[i].getId());

			// Each stats record must point back to the forum it was requested for, and every
			// counter must be zero or more.
			assertEquals(forums[i].getId(), forumStats.getForum().getId());
			assertTrue(forumStats.getMessages().intValue() >= 0);
			assertNotNull(forumStats.getSubscribedByUser());
			assertTrue(forumStats.getSubscribers().intValue() >= 0);
			assertTrue(forumStats.getThreads().intValue() >= 0);
		}
	}
}
