package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * WorkingSetManager Tester.
 */
public class WorkingSetManagerTests extends AbstractManagerTests {

	/**
	 * <ul>
	 * 	<li>creates a WorkingSet with {@link WorkingSetManager#create(UserDto, WorkingSetDto)}.</li>
	 * 	<li>creates a WorkingSet with its items with {@link WorkingSetManager#create(UserDto, WorkingSetDto, List)}.</li>
	 * 	<li>finds the created WorkingSets. Asserts their items</li>
	 * 	<li>deletes the WorkingSet with {@link WorkingSetManager#delete}.
	 * </ul>
	 */
	public void testCrud() throws AccessRightsException {
		UserDto user = findPopulatedUser();

		// Create simple WorkingSet
		WorkingSetDto ws = TestObjectFactory.createWorkingSet();
		prepareDummy(ws);
		// findPopulatedUser() is also the owner set by prepareDummy, so the creator and owner are
		// the same user.
		workingSetManager.create(findPopulatedUser(), ws);

		// Finds it back and asserts.
		WorkingSetDto ws1 = workingSetManager.findById(user, ws.getId());
		assertNotNull(ws1);
		// Bean equality checks that create stored every property that was set, not just the id.
		assertBeanEquals(ws, ws1);

		// Create WorkingSet with one item
		WorkingSetDto wsPopulated = TestObjectFactory.createWorkingSet();
		prepareDummy(wsPopulated);
		ProjectDto project = findPopulatedProject();
		// A working set can be created with its items at once; here the list holds a single
		// project.
		workingSetManager.create(user, wsPopulated, PersistenceUtils.createSingleItemList(project));

		// Find it back check its items
		ws1 = workingSetManager.findById(user, wsPopulated.getId());
		assertNotNull(ws1);
		assertBeanEquals(wsPopulated, ws1);
		List wsItems = workingSetManager.findItemsByWorkingSet(user, wsPopulated.getId());
		assertNotNull(wsItems);
		assertEquals(1, wsItems.size());
		assertTrue(wsItems.contains(project));

		// Update WorkingSet
		ws1 = TestObjectFactory.createWorkingSet();
		// Only the name is taken from a fresh factory object, which gives the update a different
		// value.
		ws.setName(ws1.getName());
		workingSetManager.update(user, ws);
		// This reloads wsPopulated, not the renamed ws, so it only checks that updating ws left
		// the other working set alone.
		ws1 = workingSetManager.findById(user, wsPopulated.getId());
		assertNotNull(ws1);
		assertBeanEquals(wsPopulated, ws1);

		// Update WorkingSet with items
		ProjectDto project1 = projectDao.findByName("Microcontainer");
		List projects = new ArrayList();
		projects.add(project);
		projects.add(project1);
		// Updating with items replaces the list: afterwards it holds exactly these two projects.
		workingSetManager.update(user, wsPopulated, projects);
		wsItems = workingSetManager.findItemsByWorkingSet(user, wsPopulated.getId());
		assertNotNull(wsItems);
		assertEquals(2, wsItems.size());
		assertTrue(wsItems.contains(project));
		assertTrue(wsItems.contains(project1));

		// Delete WorkingSets
		workingSetManager.delete(user, ws.getId());
		workingSetManager.delete(user, wsPopulated.getId());

		// Try to find deleted WorkingSet.
		assertNull(workingSetManager.findById(user, ws.getId()));
		assertNull(workingSetManager.findById(user, wsPopulated.getId()));
	}

	public void testFinders() throws AccessRightsException {
		UserDto user = findPopulatedUser();

		// Create simple WorkingSet
		WorkingSetDto ws = TestObjectFactory.createWorkingSet();
		prepareDummy(ws);
		workingSetManager.create(findPopulatedUser(), ws);

		// Finds it back and asserts.
		WorkingSetDto ws1 = workingSetManager.findById(user, ws.getId());
		assertNotNull(ws1);
		assertBeanEquals(ws, ws1);

		ws1 = workingSetManager.findByName(user, ws.getName());
		assertNotNull(ws1);
		assertBeanEquals(ws, ws1);

		// Listing by User
		List wsList = workingSetManager.findByUser(user, false);
		assertNotNull(wsList);
		// The populated user may already own other working sets, so only a lower bound is checked.
		assertTrue(wsList.size() >= 1);
		assertTrue(wsList.contains(ws));

		// test WorkingSet#findItems
		List itemList = workingSetManager.findItemsByWorkingSet(user, ws.getId());
		assertNotNull(itemList);
		assertEquals(0, itemList.size());
		// Items are also looked up by a list of working sets; an empty set yields an empty,
		// non-null list either way.
		itemList = workingSetManager.findItemsByWorkingSet(user, PersistenceUtils.createSingleItemList(ws));
		assertNotNull(itemList);
		assertEquals(0, itemList.size());

		workingSetManager.delete(user, ws.getId());
	}

	/**
	 * Every working set here is owned by the populated user, which the finders by user depend on.
	 */
	private void prepareDummy(WorkingSetDto workingSet) {
		workingSet.setUser(findPopulatedUser());
	}
}
