/*
 * Exercises the forum DAO: creating, reading, updating and deleting forums, its finders, item
 * statistics and notification settings. Tests that create forums first persist the forum's project
 * creator and project through prepareDummy. Several tests only pass the large id list from
 * TestObjectFactory, or a single id, to a finder and pass if no exception is raised. Forum ids are
 * expected to be handed out in sequence and not reused after a delete.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

public class ForumDaoTests extends AbstractPersistenceTests {

	/**
	 * Test CRUD operations of <code>ForumDaoLocal</code>.
	 *
	 */
	public void testCrud () {
		ForumDto forum = TestObjectFactory.createForum();
		prepareDummy(forum);
		forumDao.create(forum);
		assertNotNull(forum.getId());
		assertTrue(forum.getId().intValue() > 0);

		// fetch again
		ForumDto forum2 = forumDao.findById(forum.getId());
		assertNotNull(forum2.getId());
		// The project and type properties are left out of the bean comparison, so only the forum's
		// own fields must survive the round trip.
		assertBeanEquals(forum, forum2, new String[] {"project", "type"});

		// now change something
		forum.setName("This is the changed name of this forum");
		forum.setDescription("And this is the changed description.");
		forumDao.update(forum);
		ForumDto forum3 = forumDao.findById(forum.getId());
		assertBeanEquals(forum, forum3, new String[] {"project", "type"});

		forumDao.delete(forum.getId());
		assertNull(forumDao.findById(forum.getId()));

		// now insert a new forum - the id should be increased
		ForumDto newForum = TestObjectFactory.createForum();
		prepareDummy(newForum);
		forumDao.create(newForum);
		// Ids are not reused: if the deleted forum had id n, the next create must return n+1, and
		// this fails if any other forum is created in between.
		assertEquals(forum.getId().intValue() + 1, newForum.getId().intValue());

		forumDao.delete(newForum.getId());
		assertNull(forumDao.findById(newForum.getId()));
	}

	/**
	 * We test here some of finders of <code>ForumDaoLocal</code>.
	 *
	 */
	public void testFinders () {
		ForumDto forum_ = TestObjectFactory.createForum();
		prepareDummy(forum_);
		forumDao.create(forum_);

		// The forum created above makes findAll non-empty; the test does not assume which forum
		// comes first, only that findById returns the same id.
		List forums = forumDao.findAll();
		assertTrue(forums.size() > 0);

		ForumDto forum = (ForumDto) forums.get(0);
		ForumDto forum2 = forumDao.findById(forum.getId());
		assertEquals(forum.getId(), forum2.getId());

		List forumIds = PersistenceUtils.grabIds(forums);
		forums = forumDao.findSubscribedForumsByIds(forum_.getCreatedBy(), forumIds);
		assertNotNull(forums);
		// Both the creator and a null user must give a non-null list; an id of -1 matches no
		// forum, so the list must then be empty.
		forums = forumDao.findSubscribedForumsByIds(null, forumIds);
		assertNotNull(forums);

		forumIds.clear();
		forumIds.add(new Integer(-1));
		forums = forumDao.findSubscribedForumsByIds(null, forumIds);
		assertEquals(0, forums.size());
	}

	public void testStatistics() {
		List forums = forumDao.findAll();

		UserDto user = null;
		// With a null user and null as third argument, one statistics entry per forum is expected,
		// so both sizes must be equal.
		List stats = forumDao.getItemStats(user, forums, null);
		assertNotNull(stats);
		assertEquals(forums.size(), stats.size());
	}

	/**
	 * This test and the other in-clause tests make no assertions; they pass if the DAO call
	 * completes with the given arguments without throwing.
	 */
	public void testInClauseLimit() {
		forumDao.findById(TestObjectFactory.getLargeIdList());
	}
	
	public void testFindByProjectsInClauseLimit() {
		forumDao.findByProjectIds(TestObjectFactory.getLargeIdList());
	}
	
	public void testFindByProjectInClauseLimit() {
		forumDao.findByProjectId(new Integer(1));
	}
	
	public void testFindByNameAndProjectsInClauseLimit() {
		forumDao.findByNameAndProjectId("test", new Integer(1));
	}
	
	/**
	 * Test for {@link ForumDao#findNotificationRoleConfig(Integer, List)}.
	 *
	 */
	public void testFindNotificationRoleConfig() {
		ForumDto forum = TestObjectFactory.createForum();
		prepareDummy(forum);
		forumDao.create(forum);

		// A newly created forum has no role notification settings.
		List<ForumNotificationDto> configs = forumDao.findNotificationRoleConfig(forum.getId(), null);
		assertNotNull(configs);
		assertEquals(0, configs.size());

		// create a role and a user
		RoleDto role1 = TestObjectFactory.createRole();
		UserDto user1 = TestObjectFactory.createUser();
		roleDao.create(role1);
		userDao.create(user1);

		// Before any configuration exists, the new user is subscribed to no forum.
		List<ForumDto> subscribeForums = forumDao.findSubscribedForumsByUserId(null, user1.getId(), null);
		assertEquals(0, subscribeForums.size());
		
		// make a notification config for role
		ForumNotificationDto config1 = new ForumNotificationDto();
		config1.setRole(role1);
		config1.setForum(forum);
		config1.setNotified(Boolean.TRUE);
		configs = new ArrayList<ForumNotificationDto>(2);
		configs.add(config1);
		forumDao.setNotificationConfig(configs);
		configs = forumDao.findNotificationRoleConfig(forum.getId(), null);
		assertNotNull(configs);
		assertEquals(1, configs.size());
		assertTrue(configs.get(0).getNotified().booleanValue());

		// make it again false
		config1.setNotified(Boolean.FALSE);
		// Saving the same role config with notified set to false leaves the role finder empty, so
		// a disabled entry is not reported.
		forumDao.setNotificationConfig(PersistenceUtils.createSingleItemList(config1));
		configs = forumDao.findNotificationRoleConfig(forum.getId(), null);
		assertNotNull(configs);
		assertEquals(0, configs.size());

		// now add a user config
		ForumNotificationDto config2 = new ForumNotificationDto();
		config2.setUser(user1);
		config2.setForum(forum);
		config2.setNotified(Boolean.TRUE);

		// and also enable the role
		config1.setNotified(Boolean.TRUE);
		configs = new ArrayList<ForumNotificationDto>(2);
		configs.add(config1);
		configs.add(config2);
		// Both configs are saved in one call. The role finder still reports one entry because the
		// user config has no role, and findNotificationConfig with true also reports exactly one.
		forumDao.setNotificationConfig(configs);

		assertEquals(1, forumDao.findNotificationRoleConfig(forum.getId(), null).size());
		assertEquals(1, forumDao.findNotificationConfig(forum.getId(), true, null).size());
		
		// The enabled user config makes the forum appear among that user's subscriptions, under
		// the same id.
		subscribeForums = forumDao.findSubscribedForumsByUserId(null, user1.getId(), null);
		assertEquals(1, subscribeForums.size());
		ForumDto subscribeForum = subscribeForums.get(0);
		assertEquals(forum.getId(), subscribeForum.getId());
		
		// Filtering by the forum's own project keeps the subscription, while a list holding
		// Integer.MAX_VALUE matches no project and yields none.
		List projects = PersistenceUtils.createSingleItemList(forum.getProject());
		subscribeForums = forumDao.findSubscribedForumsByUserId(null, user1.getId(), projects);
		assertEquals(1, subscribeForums.size());

		List invalidProjects = PersistenceUtils.createSingleItemList(new Integer(Integer.MAX_VALUE));
		subscribeForums = forumDao.findSubscribedForumsByUserId(null, user1.getId(), invalidProjects);
		assertEquals(0, subscribeForums.size());
	}

	public void testFindNotificationInClauseLimit() {
		forumDao.findNotificationConfig(new Integer(1), true, TestObjectFactory.getLargeIdList());
	}

	public void testFindSubscriberInClauseLimit() {
		forumDao.findSubscribedForumsByIds(null, TestObjectFactory.getLargeIdList());
	}

	public void testDeleteUserDataInClauseLimit() {
		forumDao.deleteNotificationConfigByProjectIdAndUsersNotIn(new Integer(1), TestObjectFactory.getLargeIdList());
	}

	public void testItemsStatsInClauseLimit() {
		forumDao.getItemStats(null, TestObjectFactory.getLargeIdList(), TestObjectFactory.getLargeIdList());
	}

	/**
	 * The forum references its project and the project references its creator, so both must exist
	 * before forumDao.create; callers run this first.
	 */
	protected void prepareDummy(ForumDto forum) {
		userDao.create(forum.getProject().getCreatedBy());
		projectDao.create(forum.getProject());
	}
}
