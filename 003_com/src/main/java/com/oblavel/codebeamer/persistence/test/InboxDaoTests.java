package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Calendar;
import java.util.List;

public class InboxDaoTests extends AbstractPersistenceTests {
	/**
	 * Properties left out of the bean comparison, because the read-back copy is not expected to
	 * match the in-memory object on these.
	 */
	private static final String[]	notComparedProperties	= { "typeId", "owner", "age", "canDelete", "readable", "writable", "lastModifiedAt" };

	public void testCrud() {
		// basic find operations
		List<InboxDto> all = inboxDao.findAllEnabled();
		assertNotNull(all);

		assertNull(inboxDao.findById(null));
		assertNull(inboxDao.findById(Integer.MAX_VALUE));

		// 1. create test-object.
		InboxDto inboxItem = TestObjectFactory.createInboxItem();

		// 2. prepare the test-object.
		prepareDummy(inboxItem);

		// 3. create an test-object(persist it in database).
		inboxDao.create(inboxItem);
		garbage.add(inboxItem);

		// 4. make sure that there is a valid and positive id.
		assertNotNull(inboxItem.getId());
		assertTrue(inboxItem.getId().intValue() > 0);

		// 5. read back the object by id.
		InboxDto foundItem = inboxDao.findById(inboxItem.getId());
		assertNotNull(foundItem);
		// A fresh lookup after create must return a different instance from the one passed to
		// create.
		assertNotSame(inboxItem, foundItem);

		// 6. make sure that the original and the read-back object equals.
		assertInboxDtoEquals(inboxItem, foundItem);

		InboxDto foundItem2 = inboxDao.findById(inboxItem.getId());
		// A second lookup by the same id returns the very same instance, so repeated reads are
		// expected to be served from a cache.
		assertSame(foundItem, foundItem2);

		// check to see if this item was added to the list
		List<InboxDto> all2 = inboxDao.findAllEnabled();
		// Exactly one more enabled inbox than before, so the new item must be enabled.
		assertEquals(all.size() + 1, all2.size());

		// 7. read back the object by annotated forum id.
		assertNull(inboxDao.findByForumId(null));
		foundItem = inboxDao.findByForumId(inboxItem.getForum().getId());
		assertNotNull(foundItem);
		assertInboxDtoEquals(inboxItem, foundItem);

		// 8. make some change on the object.
		inboxItem.setDescription("This is only the second one.");
		inboxItem.setEmail("myotheremail@email.org");

		// 9. update it.
		inboxDao.update(inboxItem);

		// 10. read back again and check whether the object has been properly updated.
		foundItem = inboxDao.findById(inboxItem.getId());
		assertNotSame(inboxItem, foundItem);
		assertNotNull(foundItem);
		assertInboxDtoEquals(inboxItem, foundItem);

		// insert empty owner
		UserDto nullUser = new UserDto();
		// An owner with no id and then a null owner are both written; the read-back below requires
		// that neither replaces the stored owner.
		foundItem.setOwner(nullUser);

		inboxDao.update(foundItem);

		// insert null owner
		foundItem.setOwner(null);

		inboxDao.update(foundItem);

		// check to see that inbox owner is unchanged
		foundItem = inboxDao.findById(inboxItem.getId());

		assertEquals(inboxItem.getOwner(), foundItem.getOwner());
		assertEquals(inboxItem.getOwner().getId(), foundItem.getOwner().getId());

		// delete this inbox
		inboxDao.delete(inboxItem.getId());

		// check we can't find it now
		assertNull(inboxDao.findById(inboxItem.getId()));

		// Now retest without a forum attached

		UserDto owner = inboxItem.getOwner();
		inboxItem = TestObjectFactory.createInboxItem();
		// The forum set up by prepareDummy was deleted with the previous inbox, so this item is
		// created without one, reusing the surviving owner.
		inboxItem.setForum(null);
		
		ProjectDto dummyProject = TestObjectFactory.createProject();
		// The project is never persisted, and the read-back below expects it to be null.
		inboxItem.setProject(dummyProject);

		// create again (need still to owner)
		inboxItem.setOwner(owner);
		inboxDao.create(inboxItem);
		garbage.add(inboxItem);
		assertTrue(inboxItem.getId().intValue() > 0);

		foundItem = inboxDao.findById(inboxItem.getId());
		assertEquals(inboxItem.getId(), foundItem.getId());
		assertEquals(inboxItem, foundItem);
		assertNull(foundItem.getProject());
		assertNull(foundItem.getForum());

		// Now update the inbox and make sure it does get updated
		String newName = TestObjectFactory.getRandomString();
		foundItem.setName(newName);

		// An unsaved project is attached on update as well; the read-back still has no project.
		foundItem.setProject(new ProjectDto());
		
		inboxDao.update(foundItem);

		foundItem = inboxDao.findById(inboxItem.getId());
		assertEquals(inboxItem.getId(), foundItem.getId());
		assertEquals(newName, foundItem.getName());

		// project and forum should both be null after read back
		assertNull(foundItem.getProject());
		assertNull(foundItem.getForum());
	}

	private void assertInboxDtoEquals(InboxDto inboxItem, InboxDto foundItem) {
		// Compares bean properties except those in notComparedProperties.
		assertBeanEquals(inboxItem, foundItem, notComparedProperties);
	}

	/**
	 * Tests the limit of IN- clause in queries
	 */
	public void testDeleteInClauseLimit() {
		inboxDao.delete(TestObjectFactory.getLargeIdList());
	}

	/**
	 * Persists, in this order, the project's creator, the project and the forum, so each row
	 * exists before anything refers to it. The creator also becomes the inbox owner. Everything
	 * created goes into garbage.
	 */
	protected void prepareDummy(InboxDto inboxItem) {
		ProjectDto project = inboxItem.getForum().getProject();

		UserDto user = project.getCreatedBy();
		userDao.create(user);
		garbage.add(user);

		projectDao.create(project);
		garbage.add(project);
		inboxItem.setOwner(user);

		inboxItem.getForum().setCreatedBy(user);

		forumDao.create(inboxItem.getForum());
		garbage.add(inboxItem.getForum());
	}

	/**
	 * With assignedToForum false, the forum is still created but is detached before the inbox is
	 * stored.
	 */
	protected InboxDto createInbox(boolean assignedToForum) {
		InboxDto inboxItem = TestObjectFactory.createInboxItem();
		prepareDummy(inboxItem);

		if (!assignedToForum){
			inboxItem.setForum(null);
		}

		inboxDao.create(inboxItem);
		assertNotNull(inboxItem.getId());
		garbage.add(inboxItem);
		return inboxItem;
	}

	public void testDefaultInboxHandling() {
		InboxDto inbox1 = createInbox(true);
		InboxDto inbox2 = createInbox(true);

		// default inbox handling
		InboxDto prevDefault = inboxDao.findDefault();
		if (prevDefault != null){
			// Any existing default is removed so that the assertions below only see the two
			// inboxes created here.
			inboxDao.delete(prevDefault.getId());
		}

		InboxDto defaultInbox = inboxDao.findDefault();
		assertNull("After deleting the default must not be an other default",defaultInbox);

		inbox1.setDefaultInbox(true);
		inboxDao.update(inbox1);

		defaultInbox = inboxDao.findDefault();
		assertInboxDtoEquals(inbox1, defaultInbox);

		inbox2.setDefaultInbox(true);
		inboxDao.update(inbox2);

		defaultInbox = inboxDao.findDefault();
		assertInboxDtoEquals(inbox2, defaultInbox);

		inbox1 = inboxDao.findById(inbox1.getId());
		// Setting a new default clears the flag on the previous default and also disables it.
		assertFalse("1st is not default any more", inbox1.isDefaultInbox());
		assertFalse("1st is disabled too", inbox1.isEnabled());
	}

	public void testFindUnused(){
		InboxDto inbox1 = createInbox(false);
		InboxDto inbox2 = createInbox(false);
		InboxDto inbox3 = createInbox(true);

		List unusedInboxes = inboxDao.findAllUnused();
		assertTrue(unusedInboxes.contains(inbox1));
		assertTrue(unusedInboxes.contains(inbox2));
		assertFalse("This inbox is assigned to a forum", unusedInboxes.contains(inbox3));

		// A default inbox no longer counts as unused, even without a forum.
		inbox1.setDefaultInbox(true);
		inboxDao.update(inbox1);

		unusedInboxes = inboxDao.findAllUnused();
		assertFalse(unusedInboxes.contains(inbox1));
		assertTrue(unusedInboxes.contains(inbox2));
	}

	public void testAllEnabled() {
		InboxDto inboxItem = TestObjectFactory.createInboxItem();
		prepareDummy(inboxItem);

		inboxDao.create(inboxItem);
		garbage.add(inboxItem);

		List<InboxDto> inboxes = inboxDao.findAllEnabled();
		assertFalse(inboxes.isEmpty());
	}

	public void testLastAccessAt() {
		InboxDto inboxItem = TestObjectFactory.createInboxItem();
		prepareDummy(inboxItem);

		Calendar cal = Calendar.getInstance();
		// Milliseconds are cleared so that the value round-trips through the database unchanged.
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.SECOND, -1);
		inboxItem.setLastAccessAt(cal.getTime());

		inboxDao.create(inboxItem);
		garbage.add(inboxItem);
		
		InboxDto inboxItem2 = inboxDao.findById(inboxItem.getId());
		assertEquals(cal.getTime(), inboxItem2.getLastAccessAt());

		cal.add(Calendar.SECOND, 1);
		inboxItem2.setLastAccessAt(cal.getTime());
		
		inboxDao.update(inboxItem2);

		InboxDto inboxItem3 = inboxDao.findById(inboxItem.getId());
		assertEquals(cal.getTime(), inboxItem3.getLastAccessAt());

		// if last access is set to null it must keep the date it was set to before
		inboxItem3.setLastAccessAt(null);
		inboxDao.update(inboxItem3);

		InboxDto inboxItem4 = inboxDao.findById(inboxItem.getId());
		assertEquals(cal.getTime(), inboxItem4.getLastAccessAt());
	}

}
