/*
 * Exercises the tracker manager against a populated test store, checking create, read, update and
 * delete, finders, field layouts, item statistics, template cloning, reference types, CMDB
 * visibility, layout derivation from templates, and creation by a user with a custom role. Most
 * tests read fixture entities through the inherited findPopulated helpers, so their exact counts
 * depend on that data. Other tests create their own trackers, users and items, and then delete
 * them or hand them to the inherited garbage list. The shared actionData field goes along with
 * create, update and delete calls. TrackerStatsFinder picks one tracker's row out of the
 * statistics lists.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemsGroupedByProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.test.data.DataPopulator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class TrackerManagerTests extends AbstractManagerTests {

	/**
	 * One mock action context per test instance, passed to each trackerManager create, update and
	 * delete call that takes action data.
	 */
	protected ActionData actionData = MockObjectFactory.createActionData();

	/**
	 * Runs one tracker through its whole life cycle and checks each step by reading it back
	 * through findById.
	 */
	public void testCrud() throws AccessRightsException, IllegalArgumentException, ChangeVetoedException {
		UserDto user = findPopulatedUser();
		TrackerDto tracker = createNewTracker();

		// create must give the tracker a positive id; every later lookup in this test depends on
		// that id.
		trackerManager.create(user, tracker, actionData);
		assertTrue(tracker.getId() > 0);

		TrackerDto tracker2 = trackerManager.findById(user, tracker.getId());
		assertEquals(tracker.getName(), tracker2.getName());

		// The changes go to a clone, so the object findById returned is left as it was, and the
		// later comparison is against a fresh read.
		tracker2 = (TrackerDto) tracker2.clone();
		tracker2.setName("My new bugtracker");
		tracker2.setDescription("It stores further bugs.");

		trackerManager.update(user, tracker2, actionData);

		TrackerDto tracker3 = trackerManager.findById(user, tracker2.getId());

		// Compares every bean property except "class" and "type", so the name and description
		// written by update must come back unchanged.
		assertBeanEquals(tracker2, tracker3, "class", "type");

		trackerManager.delete(user, tracker3.getId(), actionData);

		// After delete, findById is expected to return null rather than throw.
		assertNull(trackerManager.findById(user, tracker3.getId()));
	}

	/**
	 * Builds an unsaved tracker from the test factory, attached to the fixture project and user.
	 * Callers still have to pass it to trackerManager.create.
	 */
	private TrackerDto createNewTracker() {
		TrackerDto tracker = TestObjectFactory.createTracker();
		tracker.setProject(findPopulatedProject());
		tracker.setCreatedBy(findPopulatedUser());
		return tracker;
	}

	/**
	 * Each finder is checked against the fixture. Counts across all projects are lower bounds (at
	 * least 12), because other tests may add trackers, while counts for the fixture project are
	 * exact (6).
	 */
	public void testFinders() {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();

		List<TrackerDto> trackers = trackerManager.findAll(user);
		assertTrue(trackers.size() >= 12);

		TrackerDto tracker = trackers.get(0);
		TrackerDto tracker2 = trackerManager.findById(user, tracker.getId());

		assertEquals(tracker.getId(), tracker2.getId());

		// This overload takes a list of ids and returns only the matching trackers, here exactly
		// one.
		trackers = trackerManager.findById(user, PersistenceUtils.createSingleItemList(tracker.getId()));
		assertEquals(1, trackers.size());
		assertEquals(tracker.getId(), trackers.get(0).getId());

		TrackerItemDto trackerItem = findPopulatedTrackerItem();
		// findByTrackerItem must resolve an item id to the tracker that owns the item.
		assertEquals(trackerItem.getTracker().getId(), trackerManager.findByTrackerItem(user, trackerItem.getId()).getId());

		trackers = trackerManager.findByProject(user, project);
		assertEquals(6, trackers.size());

		trackers = trackerManager.findByUser(user, false);
		assertTrue(trackers.size() >= 12);

		// This overload takes the user id separately from the acting user. Here it is the same
		// user, so it should return at least the same 12 trackers.
		trackers = trackerManager.findByUser(user, user.getId(), false);
		assertTrue(trackers.size() >= 12);

		List<Integer> trackerIds = trackerManager.findTrackerIdsByUserAndProject(user, project);
		assertEquals(6, trackerIds.size());

		trackers = trackerManager.findTrackersWhereUserCanAddItems(user, project.getId());
		assertEquals(6, trackers.size());

		// A null project id lifts the project restriction, so the result grows from the project's
		// 6 trackers to at least 12.
		trackers = trackerManager.findTrackersWhereUserCanAddItems(user, null);
		assertTrue(trackers.size() >= 12);
	}

	/**
	 * The layout filter argument decides which fields come back. With null, all 29 fixture fields
	 * are returned. With FALSE, 16 are returned, each visible and editable. With TRUE, 22 are
	 * returned, each visible.
	 */
	public void testLayout() {
		UserDto user = findPopulatedUser();
		TrackerDto tracker = findPopulatedTracker();

		// The expected field counts below hold only for a tracker of type id 6, so the type is
		// checked first.
		assertEquals(6, tracker.getType().getId().intValue());

		TrackerLayoutDto allFields = trackerManager.findTrackerLayoutByTracker(user, tracker.getId(), null);
		assertEquals(29, allFields.getFields().size());
		assertEquals(tracker.getId(), allFields.getTracker().getId());

		TrackerLayoutDto editableFields = trackerManager.findTrackerLayoutByTracker(user, tracker.getId(), Boolean.FALSE);
		assertEquals(16, editableFields.getFields().size());
		assertEquals(tracker.getId(), editableFields.getTracker().getId());
		for (TrackerLayoutLabelDto lb : editableFields.getFields()) {
			assertTrue(lb.getVisible());
			assertTrue(lb.getEditable());
		}

		TrackerLayoutDto visibleAndEditableFields = trackerManager.findTrackerLayoutByTracker(user, tracker.getId(), Boolean.TRUE);
		assertEquals(22, visibleAndEditableFields.getFields().size());
		assertEquals(tracker.getId(), visibleAndEditableFields.getTracker().getId());
		for (TrackerLayoutLabelDto lb : visibleAndEditableFields.getFields()) {
			assertTrue(lb.getVisible());
		}

		// Returns the per-field permission entries (110 in the fixture), and each one must point
		// back to the same tracker.
		Collection<TrackerLayoutLabelDto> layoutPermisssions = trackerManager.findTrackerLayoutPermissionsByTracker(tracker);
		assertEquals(110, layoutPermisssions.size());
		for (TrackerLayoutLabelDto perm : layoutPermisssions) {
			assertEquals(tracker.getId(), perm.getTracker().getId());
		}
	}

	/**
	 * Smoke test of the three statistics queries. Only non-emptiness and the tracker or project
	 * identity are checked, not the numbers.
	 */
	public void testStats() {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();
		TrackerDto tracker = findPopulatedTracker();

		UserTrackerItemStatsDto stats = trackerManager.getTrackerItemStatsByProject(user, user, project, false, false);
		assertNotNull(stats);

		List<TrackerStatsDto> statsz = trackerManager.getTrackerItemStatsByTracker(user, project,
				PersistenceUtils.createSingleItemList(tracker.getId()), false);
		assertEquals(1, statsz.size());
		assertEquals(tracker.getId(), statsz.get(0).getTracker().getId());

		// With null filters, the result is grouped by project, and the fixture project must be one
		// of the groups.
		List<UserTrackerItemsGroupedByProjectDto> ustatsz = trackerManager.getTrackerItemStatsByUserGroupedByProjects(user, null, null,
				false, false);
		assertFalse(ustatsz.isEmpty());
		boolean foundCurrentProject = false;
		for (UserTrackerItemsGroupedByProjectDto uti : ustatsz) {
			// Once a match is found the flag stays true; the loop keeps running but stops
			// comparing.
			if (!foundCurrentProject) {
				foundCurrentProject = project.getId().equals(uti.getProject().getId());
			}
		}
		assertTrue(foundCurrentProject);
	}

	/**
	 * Reloads the initial fixture file, so the project, user and template tracker below can be
	 * found by name.
	 */
	public void testTemplates() throws Exception {
		DataPopulator.getInstance().init(false);
		DataPopulator.getInstance().populate(DataPopulator.class.getResourceAsStream("/com/oblavel/codebeamer/test/data/initial-data.xml"),
				true);

		ProjectDto project = projectDao.findByName("EJB 3");
		UserDto user = userDao.findByName("demouser");

		// get template and set a notification for the user
		TrackerDto templateTracker = trackerDao.findByNameAndProjectId("EJB Spec Requirements", project.getId());
		// Clears the template's existing notifications, so the count starts from exactly the two
		// entries set below.
		trackerDao.deleteNotificationsByTrackerId(templateTracker.getId());

		TrackerNotificationDto notification = new TrackerNotificationDto();
		// The unsaved item only carries the template tracker, which is how each notification names
		// the tracker it belongs to.
		TrackerItemDto tmpItem = new TrackerItemDto();
		tmpItem.setTracker(templateTracker);
		notification.setTrackerItem(tmpItem);
		notification.setUser(user);
		notification.setNotified(Boolean.TRUE);

		// create a user, add to the project as project customer, and also set notification
		UserDto eric = TestObjectFactory.createUser();
		userDao.create(eric);
		garbage.add(eric);
		RoleDto projCustomer = roleDao.findByNameAndGroupId("Customer", project.getGroupId());
		assertNotNull(projCustomer);
		// Gives the new user the Customer role in the project's group, so a second, non-admin user
		// has a notification on the template.
		groupUserRoleDao.create(new GroupUserRoleDto(new GroupDto(project.getGroupId()), eric, projCustomer));

		TrackerNotificationDto notification2 = new TrackerNotificationDto();
		notification2.setTrackerItem(tmpItem);
		notification2.setUser(eric);
		notification2.setNotified(Boolean.TRUE);

		List<TrackerNotificationDto> notificationsList = new ArrayList<TrackerNotificationDto>(2);
		notificationsList.add(notification);
		notificationsList.add(notification2);

		trackerDao.setNotificationConfig(notificationsList);

		// check if the notification is ok
		assertEquals(2, trackerDao.findNotificationConfig(templateTracker.getId()).size());

		// create a new tracker based on the template
		TrackerDto newTracker = new TrackerDto();
		newTracker.setName(templateTracker.getName() + "_NEW");
		newTracker.setKeyName(templateTracker.getKeyName() + "_NEW");
		newTracker.setProject(project);
		// The create overload that takes a template id copies the template's notification
		// settings, so the new tracker must also have 2 entries.
		trackerManager.create(project.getCreatedBy(), newTracker, new ActionData(MockObjectFactory.createHttpServletRequest()),
				templateTracker.getId());
		garbage.add(newTracker);

		// the templateTracker's notifications should now be added to newTracker
		assertEquals(2, trackerDao.findNotificationConfig(newTracker.getId()).size());

		//check the possible unit test default value
		assertEquals(templateTracker.isUsingWorkflow(), newTracker.isUsingWorkflow());
		trackerDao.delete(newTracker.getId());

		// set eric to inactive
		eric.setActivated(false);
		userDao.update(eric);
		// Deactivating one notified user does not remove that user's entry from the template,
		// which still has 2.
		assertEquals(2, trackerDao.findNotificationConfig(templateTracker.getId()).size());

		// clone again
		newTracker.setId(null);
		newTracker.setTemplateId(null);
		trackerManager.create(project.getCreatedBy(), newTracker, new ActionData(MockObjectFactory.createHttpServletRequest()),
				templateTracker.getId());
		trackerDao.delete(newTracker.getId());

	}

	/**
	 * Checks three inputs: a null user must raise IllegalArgumentException, an unknown user must
	 * give an empty list rather than an error, and a null project widens the search to all
	 * projects.
	 */
	public void testFindTrackerIdsByUserAndProject() {
		List<Integer> trackerIds = null;

		try {
			trackerManager.findTrackerIdsByUserAndProject(null, null);
			fail();
		} catch (IllegalArgumentException ex) {
		}

		UserDto invalidUser = new UserDto();
		// Integer.MAX_VALUE is used as an id that no stored user has.
		invalidUser.setId(new Integer(Integer.MAX_VALUE));

		trackerIds = trackerManager.findTrackerIdsByUserAndProject(invalidUser, null);
		assertTrue(trackerIds.isEmpty());

		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();

		trackerIds = trackerManager.findTrackerIdsByUserAndProject(user, null);
		assertFalse(trackerIds.isEmpty());

		trackerIds = trackerManager.findTrackerIdsByUserAndProject(user, project);
		assertFalse(trackerIds.isEmpty());
	}

	/**
	 * Stores three association types on the fixture tracker, each with one filter. It then checks
	 * the scope storeReferenceType assigns, the lookup by referenced-object type, the filter
	 * results, and how the types carry over when a tracker is created from this one.
	 */
	public void testTrackerReferenceTypes() {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();
		TrackerDto tracker = findPopulatedTracker();

		// The tracker's group is looked up with type code 3 and the project's group with type code
		// 2. Filters below use these groups as their domain.
		GroupDto tragrp = groupDao.findByTypeAndObjectId(new Integer(3), tracker.getId());
		GroupDto prjgrp = groupDao.findByTypeAndObjectId(new Integer(2), project.getId());

		assertNotNull(tragrp);
		assertNotNull(prjgrp);

		AssociationTypeDto projAdmins = new AssociationTypeDto();
		ObjectFilterDto adminsFilter = new ObjectFilterDto();

		projAdmins.setName(project.getName() + " administrators");
		projAdmins.setDescription("Project administrators of project " + project.getName());
		adminsFilter.setType(new Integer(1));
		adminsFilter.setDomain(prjgrp);
		adminsFilter.setQualifier("Project Admin");
		projAdmins.setFilters(PersistenceUtils.createSingleItemList(adminsFilter));

		trackerManager.storeReferenceType(tracker, projAdmins);

		// storeReferenceType sets the scope itself. A filter whose domain is the project group
		// yields the project group as scope.
		assertEquals("Project admins association not in project scope", prjgrp, projAdmins.getScope());

		AssociationTypeDto bugTrackers = new AssociationTypeDto();
		ObjectFilterDto bugTraqFilter = new ObjectFilterDto();

		bugTrackers.setName(project.getName() + " bug trackers");
		bugTrackers.setDescription("Bug trackers in project " + project.getName());
		bugTrackers.setFilters(PersistenceUtils.createSingleItemList(bugTraqFilter));
		bugTraqFilter.setType(new Integer(3));
		bugTraqFilter.setDomain(prjgrp);
		bugTraqFilter.setQualifier(tracker.getType().getName());

		trackerManager.storeReferenceType(tracker, bugTrackers);

		assertEquals("Bug trackers association not in project scope", prjgrp, bugTrackers.getScope());

		AssociationTypeDto bugs = new AssociationTypeDto();
		ObjectFilterDto bugFilter = new ObjectFilterDto();

		bugFilter.setType(new Integer(9));
		bugFilter.setDomain(tragrp);

		bugs.setName(tracker.getName() + " items");
		bugs.setDescription("Items in tracker " + tracker.getName());
		bugs.setFilters(PersistenceUtils.createSingleItemList(bugFilter));

		trackerManager.storeReferenceType(tracker, bugs);

		// A filter whose domain is the tracker group yields the tracker group as scope instead.
		assertEquals("Bugs association not in tracker scope", tragrp, bugs.getScope());

		// The result is keyed by the name getReferencedObjectsType returns for each filter type
		// code. It holds at least the three types stored above.
		Map<String, List<AssociationTypeDto>> refTypes = trackerManager.getReferenceTypes(tracker.getId());
		assertNotNull(refTypes);
		assertTrue(refTypes.size() >= 3);

		List<AssociationTypeDto> userRefs = refTypes.get(EntityReferenceManager.getReferencedObjectsType(1));
		assertNotNull("No user references found", userRefs);
		assertTrue("Project Admin reference not found", userRefs.contains(projAdmins));

		// The description is used only to make the failure messages readable.
		String filterDesc = EntityReferenceManager.getInstance().describeFilter(user, adminsFilter, "");
		Collection foundAdmins = EntityReferenceManager.getInstance().evaluateFilter(user, adminsFilter);

		assertNotNull("No project admins found", foundAdmins);
		assertFalse("No project admins found via " + filterDesc, foundAdmins.isEmpty());

		List<AssociationTypeDto> trackerRefs = refTypes.get(EntityReferenceManager.getReferencedObjectsType(3));
		assertNotNull("No tracker references found", trackerRefs);
		assertTrue("Bug tracker reference not found", trackerRefs.contains(bugTrackers));

		filterDesc = EntityReferenceManager.getInstance().describeFilter(user, bugTraqFilter, "");
		Collection<? extends ReferableDto> foundBugTrackers = EntityReferenceManager.getInstance().evaluateFilter(user, bugTraqFilter);
		assertTrue("Tracker not found via " + filterDesc, foundBugTrackers != null && foundBugTrackers.contains(tracker));

		List<AssociationTypeDto> itemRefs = refTypes.get(EntityReferenceManager.getReferencedObjectsType(9));
		assertNotNull("No item references found", itemRefs);
		assertTrue("Bugs reference not found", itemRefs.contains(bugs));

		filterDesc = EntityReferenceManager.getInstance().describeFilter(user, bugFilter, "");
		Collection<? extends ReferableDto> foundBugs = EntityReferenceManager.getInstance().evaluateFilter(user, bugFilter);

		assertNotNull("No bugs found found via " + filterDesc, foundBugs);

		// The cast relies on filters of type code 9 returning tracker items. Every item found must
		// belong to the fixture tracker.
		for (ReferableDto foundBug : foundBugs) {
			TrackerItemDto bug = (TrackerItemDto) foundBug;
			assertEquals("Found item from wrong tracker", tracker, bug.getTracker());
		}

		TrackerDto newTracker = new TrackerDto();
		newTracker.setName(tracker.getName() + "_NEW");
		newTracker.setKeyName(tracker.getKeyName() + "_NEW");
		newTracker.setProject(project);

		// Creates a tracker with the fixture tracker as template. The copied reference types must
		// be new objects, not the stored bugs instance, and each item type must be scoped to the
		// new tracker's id.
		try {
			trackerManager.create(project.getCreatedBy(), newTracker, new ActionData(MockObjectFactory.createHttpServletRequest()),
					tracker.getId());
			refTypes = trackerManager.getReferenceTypes(newTracker.getId());
			assertNotNull(refTypes);
			assertTrue(refTypes.size() >= 3);

			itemRefs = refTypes.get(EntityReferenceManager.getReferencedObjectsType(9));
			assertNotNull("No item references found", itemRefs);
			assertFalse("Bugs reference not copied", itemRefs.contains(bugs));

			for (AssociationTypeDto ref : itemRefs) {
				assertEquals("Found items from wrong tracker", newTracker.getId(), ref.getScope().getObjectId());
			}
		} catch (Throwable ex) {
			fail("Creating new tracker failed" + ex);
		}

		// Removes the derived tracker and the three association types stored by this test.
		trackerDao.delete(newTracker.getId());
		associationDao.deleteType(bugs);
		associationDao.deleteType(bugTrackers);
		associationDao.deleteType(projAdmins);
	}

	/**
	 * getTrackerItemsReferenceType creates the tracker's item association type on first use. It
	 * must return the same id on later calls, and the type must be deleted along with the tracker.
	 */
	public void testGetTrackerItemsReference() throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		TrackerDto newTracker = createNewTracker();
		trackerManager.create(newTracker.getCreatedBy(), newTracker, actionData);

		AssociationTypeDto assocType = trackerManager.getTrackerItemsReferenceType(newTracker);

		assertNotNull(assocType);
		assertNotNull(assocType.getId());

		// Builds a group from type code 3 and the new tracker's id, with no group id, so
		// associationDao can list the types scoped to that tracker.
		GroupDto trackerGroup = new GroupDto(null, 3, newTracker.getId());
		List<AssociationTypeDto> types = associationDao.findTypes(trackerGroup);
		assertTrue(types.contains(assocType));

		AssociationTypeDto assocTypeAgain = trackerManager.getTrackerItemsReferenceType(newTracker);
		assertEquals("Subsequent calls must return same assoc-type for a tracker's reference-type", assocType.getId(),
				assocTypeAgain.getId());

		// Delete is called here with null action data, unlike the other delete calls.
		trackerManager.delete(newTracker.getCreatedBy(), newTracker.getId(), null);
		dataAccessSupport.getSqlMapInstance().flushDataCache(); // avoid cached results
		types = associationDao.findTypes(trackerGroup);
		assertFalse("Association-Type must be deleted with tracker too", types.contains(assocType));
	}

	/**
	 * Creates a normal tracker and a category tracker of type 101, then checks that the boolean
	 * flag on findByProject and on statistics keeps the two apart. It also checks what a Customer
	 * user can count or see in each, before and after being assigned, and after the role's
	 * permissions in the category are removed.
	 */
	public void testCMDB() throws Exception {
		TrackerDto tracker = null;
		TrackerDto category = null;
		UserDto customer = null;

		try {
			tracker = createNewTracker();
			trackerManager.create(tracker.getCreatedBy(), tracker, actionData);

			category = TestObjectFactory.createTrackerOfType(101);
			category.setProject(findPopulatedProject());
			category.setCreatedBy(findPopulatedUser());
			trackerManager.create(category.getCreatedBy(), category, actionData);

			// With false, the list has the normal tracker but not the category; with true it is
			// the other way round.
			List<TrackerDto> projectTrackers = trackerManager.findByProject(tracker.getCreatedBy(), tracker.getProject(), false);
			assertTrue(projectTrackers.contains(tracker));
			assertFalse(projectTrackers.contains(category));

			List<TrackerDto> projectCMDB = trackerManager.findByProject(category.getCreatedBy(), category.getProject(), true);
			assertFalse(projectCMDB.contains(tracker));
			assertTrue(projectCMDB.contains(category));

			// A null tracker list asks for statistics on every tracker in the project. The final
			// Boolean matches the findByProject flag: FALSE for normal trackers, TRUE for
			// categories.
			List<TrackerStatsDto> trackerStats = trackerManager.getTrackerItemStatsByTracker(tracker.getCreatedBy(), tracker.getProject(),
					null, false, Boolean.FALSE);

			TrackerStatsFinder finder = new TrackerStatsFinder(tracker);

			TrackerStatsDto stats = (TrackerStatsDto) CollectionUtils.find(trackerStats, finder);
			assertNotNull(stats);
			// A newly created tracker starts with 0 items in its statistics row.
			assertEquals(new Integer(0), stats.getAllItems());

			TrackerItemDto issue = TestObjectFactory.createTrackerItem();
			issue.setTracker(tracker);
			issue.setSubmitter(tracker.getCreatedBy());
			issue.setAssignedTo(PersistenceUtils.createSingleItemList(tracker.getCreatedBy()));
			// The item is written straight through the DAO, with the creator as both submitter and
			// only assignee, so the creator's counts become 1, 1 and 1.
			trackerItemDao.create(issue);

			trackerStats = trackerManager.getTrackerItemStatsByTracker(tracker.getCreatedBy(), tracker.getProject(),
					PersistenceUtils.createSingleItemList(tracker), false);

			stats = (TrackerStatsDto) CollectionUtils.find(trackerStats, finder);
			assertNotNull(stats);
			assertEquals(new Integer(1), stats.getAllItems());
			assertEquals(new Integer(1), stats.getSubmittedByUser());
			assertEquals(new Integer(1), stats.getAssignedToUser());

			// create a CMDB Customer
			customer = TestObjectFactory.createUser();
			userDao.create(customer);

			// give him the role Customer in his project
			ProjectDto project = findPopulatedProject();
			// The project's group comes from Acl by group id; the tracker group further down is
			// found through Acl by tracker id and type code 3.
			GroupDto prjgrp = Acl.findGroup(project.getGroupId());
			RoleDto crole = roleDao.findByNameAndGroupId("Customer", prjgrp.getId());
			assertNotNull("Role Customer not found", crole);

			GroupUserRoleDto custrole = new GroupUserRoleDto();
			custrole.setGroup(prjgrp);
			custrole.setRole(crole);
			custrole.setUser(customer);
			groupUserRoleDao.create(custrole);

			// check permissions, customer should only have itemView
			PermissionDto viewOwnIssues = Acl.findPermission("issue_view");
			GroupDto tragrp = Acl.findGroup(tracker.getId().intValue(), 3);
			assertNotNull("Tracker GroupDto not found", tragrp);
			assertTrue("Customer should have Issue - View permission", Acl.hasUserPermission(customer, viewOwnIssues, tragrp));

			PermissionDto viewAllIssues = Acl.findPermission("issue_view_not_own");

			assertFalse("Customer should not have Issue - View Any permission", Acl.hasUserPermission(customer, viewAllIssues, tragrp));

			// no issue submitted, customer should not see any
			trackerStats = trackerManager.getTrackerItemStatsByTracker(customer, tracker.getProject(), null, false, Boolean.FALSE);

			stats = (TrackerStatsDto) CollectionUtils.find(trackerStats, finder);
			assertNotNull(stats);
			assertEquals(new Integer(0), stats.getAllItems());
			assertEquals(new Integer(0), stats.getSubmittedByUser());

			// make customer the assignee of the issue
			List<NamedDto> assignees = new ArrayList<NamedDto>(issue.getAssignedTo());
			assignees.add(customer);
			issue.setAssignedTo(assignees);
			trackerItemDao.update(issue);

			// now he should see the issue
			trackerStats = trackerManager.getTrackerItemStatsByTracker(customer, tracker.getProject(), null, false, Boolean.FALSE);

			stats = (TrackerStatsDto) CollectionUtils.find(trackerStats, finder);

			assertNotNull(stats);
			// Being an assignee makes the issue count for the customer: 1 visible, 0 submitted, 1
			// assigned.
			assertEquals(new Integer(1), stats.getAllItems()); // how many issues are visible to the customer
			assertEquals(new Integer(0), stats.getSubmittedByUser()); // how many issues did the customer submit
			assertEquals(new Integer(1), stats.getAssignedToUser()); // how many issues is the customer the assignee of

			// check permissions in test-category tracker, customer should see the items because of itemView permission
			GroupDto catgrp = Acl.findGroup(category.getId().intValue(), 3);
			assertNotNull("Category GroupDto not found", catgrp);
			assertTrue("Customer should have Item - View permission", Acl.hasUserPermission(customer, viewOwnIssues, catgrp));
			assertFalse("Customer should not have Item - View Any permission", Acl.hasUserPermission(customer, viewAllIssues, catgrp));

			// no items exist in the category yet
			List<TrackerStatsDto> categoryStats = trackerManager.getTrackerItemStatsByTracker(customer, category.getProject(), null, false,
					Boolean.TRUE);

			TrackerStatsFinder catfin = new TrackerStatsFinder(category);

			stats = (TrackerStatsDto) CollectionUtils.find(categoryStats, catfin);
			assertNotNull(stats);
			assertEquals(new Integer(0), stats.getAllItems());
			assertEquals(new Integer(0), stats.getSubmittedByUser());

			// create a category item assigned to the Customer role
			TrackerItemDto item = TestObjectFactory.createTrackerItem();
			item.setTracker(category);
			item.setSubmitter(category.getCreatedBy());
			// Assigns the item to the Customer role rather than to a user. The customer then sees
			// it (1 item), but the assigned-to-user count stays 0, as the assertion below expects
			// for category items.
			item.setAssignedTo(PersistenceUtils.createSingleItemList(crole));
			trackerItemDao.create(item);

			// now the item should be visible
			categoryStats = trackerManager.getTrackerItemStatsByTracker(customer, category.getProject(),
					PersistenceUtils.createSingleItemList(category), false, Boolean.TRUE);

			stats = (TrackerStatsDto) CollectionUtils.find(categoryStats, catfin);
			assertNotNull(stats);
			assertEquals("One item visible to customer", new Integer(1), stats.getAllItems());
			assertEquals("Customer has not submitted any item", new Integer(0), stats.getSubmittedByUser());
			assertEquals("Assigned to user not set for CMDB items", new Integer(0), stats.getAssignedToUser());

			// remove permissions from the Customer role
			groupRolePermissionDao.deleteGroupRolePermission(catgrp.getId(), crole.getId(), null);

			// now the Customer role has no permission at all, the CMDB items will be present but not visible
			assertFalse("Customer should not have any permission", Acl.hasUserAnyPermission(customer, catgrp));

			projectCMDB = trackerManager.findByProject(customer, category.getProject(), true);
			assertFalse("Customer should not see CMDB category", projectCMDB.contains(category));

			// With no permission, the category drops out of the statistics, so
			// CollectionUtils.find returns null.
			categoryStats = trackerManager.getTrackerItemStatsByTracker(customer, null, PersistenceUtils.createSingleItemList(category),
					false);
			stats = (TrackerStatsDto) CollectionUtils.find(categoryStats, catfin);
			assertNull("Customer should not see CMDB category", stats);

			// The project-level counts for the customer are 0 for all items and 0 for assigned
			// items.
			UserTrackerItemStatsDto userStats = trackerManager.getTrackerItemStatsByProject(customer, null, project, true, false);
			assertNotNull(userStats);
			assertEquals("Customer should not see any items", 0, userStats.getAll());
			assertEquals("Customer should not see any items", 0, userStats.getAssigned());

			// project CMDB should be visible for admin
			projectCMDB = trackerManager.findByProject(category.getCreatedBy(), category.getProject(), true);
			assertTrue("Admin should still see CMDB category", projectCMDB.contains(category));

			// admin should not see a CMDB user's items
			userStats = trackerManager.getTrackerItemStatsByProject(category.getCreatedBy(), customer, project, true, false);
			assertNotNull(userStats);
			assertEquals("Admin can't also see any user items", 0, userStats.getAll());
			assertEquals("In UserStats assigned to count should be set", 0, userStats.getAssigned());

			// add an issue submitted by admin to the default tracker
			TrackerItemDto issue2 = TestObjectFactory.createTrackerItem();
			issue2.setTracker(tracker);
			issue2.setSubmitter(tracker.getCreatedBy());
			trackerItemDao.create(issue2);

			// get the items submitted by anyone for admin
			UserTrackerItemStatsDto adminStats = trackerManager.getTrackerItemStatsByProject(category.getCreatedBy(), null, project, false,
					false);
			assertNotNull(adminStats);
			assertTrue("At least two submitted issues should exist", 2 <= adminStats.getSubmitted());

			// get the items submitted by admin for the customer
			userStats = trackerManager.getTrackerItemStatsByProject(customer, category.getCreatedBy(), project, false, false);
			assertNotNull(userStats);
			assertEquals("Customer should only see one issue submitted by admin", 1, userStats.getSubmitted());
		} finally {
			if (customer != null && customer.getId() != null) {
				try {
					userDao.delete(customer);
				} catch (Throwable ex) {
					;
				}
			}
			if (tracker != null && tracker.getId() != null) {
				try {
					trackerManager.delete(tracker.getCreatedBy(), tracker.getId(), actionData);
				} catch (Throwable ex) {
					;
				}
			}
			if (category != null && category.getId() != null) {
				try {
					trackerManager.delete(category.getCreatedBy(), category.getId(), actionData);
				} catch (Throwable ex) {
					;
				}
			}
		}
	}

	/**
	 * Tracks how a tracker's layout and an existing item's field values change when the tracker is
	 * based on template A, then on template B, and then on no template. The assertions show what
	 * moves between field slots and what is dropped.
	 */
	public void testTrackerDerivation() throws Exception {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();
		TrackerDto tracker = TestObjectFactory.createTrackerOfType(6);
		tracker.setProject(project);
		tracker.setCreatedBy(user);
		tracker.setUsingWorkflow(false);

		trackerManager.create(user, tracker, actionData);
		garbage.add(tracker);

		TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());

		// Field ids come from the TrackerLayoutLabelDto helpers, so slot 0 and slot 1 here are
		// custom field slots, not fixed layout fields.
		TrackerLayoutLabelDto remark = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
		remark.setLabel("Remark");
		remark.setInputType(0);
		fields.add(remark);

		TrackerLayoutLabelDto testNumber = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
		testNumber.setLabel("Number");
		testNumber.setInputType(1);
		fields.add(testNumber);

		trackerManager.updateTrackerLayout(user, new TrackerLayoutDto(tracker, fields));

		layout = trackerManager.getBasicLayout(tracker.getId());

		remark = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
		assertNotNull(remark);
		assertEquals(0, remark.getInputType());

		testNumber = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(1));
		assertNotNull(testNumber);
		assertEquals(1, testNumber.getInputType());

		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		item.setTracker(tracker);
		item.setSubmitter(user);
		// Slot 0 holds the Remark text and slot 1 holds the Number value; the next read must
		// return both unchanged.
		item.setCustomField(0, "This is a test item");
		item.setCustomField(1, "12345");
		trackerItemDao.create(item);
		item = trackerItemDao.findById(item.getId());
		assertEquals("This is a test item", item.getCustomField(0));
		assertEquals("12345", item.getCustomField(1));

		TrackerDto templateA = TestObjectFactory.createTrackerOfType(6);
		templateA.setProject(project);
		templateA.setCreatedBy(user);
		templateA.setUsingWorkflow(false);

		trackerManager.create(user, templateA, actionData);
		garbage.add(templateA);

		TrackerLayoutDto layoutA = trackerManager.getBasicLayout(templateA.getId());
		fields = new ArrayList<TrackerLayoutLabelDto>(layoutA.getFields());

		// Template A defines choice slot 0 (Complexity), Number in custom slot 0 and Date (input
		// type 3) in custom slot 1. The Number field therefore sits in a different slot than in
		// the tracker.
		TrackerLayoutLabelDto complexity = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
		complexity.setLabel("Complexity");
		fields.add(complexity);

		TrackerLayoutLabelDto testNumberA = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
		testNumberA.setLabel("Number");
		testNumberA.setInputType(1);
		fields.add(testNumberA);

		TrackerLayoutLabelDto testDateA = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
		testDateA.setLabel("Date");
		testDateA.setInputType(3);
		fields.add(testDateA);

		trackerManager.updateTrackerLayout(user, new TrackerLayoutDto(templateA, fields));

		TrackerChoiceOptionDto low = new TrackerChoiceOptionDto(templateA, complexity.getId(), 1, "Low", true, 1);
		TrackerChoiceOptionDto medium = new TrackerChoiceOptionDto(templateA, complexity.getId(), 2, "Medium", true, 2);
		TrackerChoiceOptionDto high = new TrackerChoiceOptionDto(templateA, complexity.getId(), 3, "High", true, 3);

		// Options get ids 1, 2 and 3. Those ids are what carry an item's choice across templates
		// below.
		trackerLayoutDao.setTrackerFieldChoices(complexity, Arrays.asList(low, medium, high));

		// Setting the template id and updating makes the tracker take over template A's layout:
		// choice slot 0 and custom slot 0 now carry A's labels.
		tracker.setTemplateId(templateA.getId());
		trackerManager.update(user, tracker, actionData);

		layout = trackerManager.getBasicLayout(tracker.getId());

		TrackerLayoutLabelDto choice0 = layout.getField(TrackerLayoutLabelDto.getChoiceFieldId(0));
		assertNotNull(choice0);
		assertEquals(complexity.getLabel(), choice0.getLabel());

		TrackerLayoutLabelDto custom0 = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
		assertNotNull(custom0);

		assertEquals(testNumberA.getLabel(), custom0.getLabel());
		assertEquals(testNumberA.getInputType(), custom0.getInputType());

		item = trackerItemDao.findById(item.getId());

		// The value "12345" has moved from custom slot 1 to slot 0, where A puts Number. The
		// Remark text is gone, and A's Date slot starts empty.
		assertEquals("12345", item.getCustomField(0));
		assertNull(item.getCustomField(1));

		// The item is cloned before the changes, so the reloaded instance is left as it was. The
		// date string filled into slot 1 is A's Date field.
		item = item.clone();
		item.setChoiceList(0, Collections.singletonList(medium));
		item.setCustomField(1, "1963-11-28 08:00");
		trackerItemDao.update(item);

		TrackerDto templateB = TestObjectFactory.createTrackerOfType(6);
		templateB.setProject(project);
		templateB.setCreatedBy(user);
		templateB.setUsingWorkflow(false);

		trackerManager.create(user, templateB, actionData);
		garbage.add(templateB);

		TrackerLayoutDto layoutB = trackerManager.getBasicLayout(templateB.getId());
		fields = new ArrayList<TrackerLayoutLabelDto>(layoutB.getFields());

		TrackerLayoutLabelDto preferences = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
		preferences.setLabel("Preferences");
		fields.add(preferences);

		TrackerLayoutLabelDto testNumberB = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(4));
		testNumberB.setLabel("Number");
		testNumberB.setInputType(1);
		fields.add(testNumberB);

		TrackerLayoutLabelDto testDateB = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(2));
		testDateB.setLabel("Date");
		testDateB.setInputType(3);
		fields.add(testDateB);

		trackerManager.updateTrackerLayout(user, new TrackerLayoutDto(templateB, fields));

		// Template B's options also use ids 1 to 4, which lets an item's Complexity option id map
		// onto a Preferences option.
		TrackerChoiceOptionDto hate = new TrackerChoiceOptionDto(templateB, complexity.getId(), 1, "Hate it", true, 1);
		TrackerChoiceOptionDto neutral = new TrackerChoiceOptionDto(templateB, complexity.getId(), 2, "Neutral", true, 2);
		TrackerChoiceOptionDto like = new TrackerChoiceOptionDto(templateB, complexity.getId(), 3, "Like it", true, 3);
		TrackerChoiceOptionDto love = new TrackerChoiceOptionDto(templateB, complexity.getId(), 4, "Love it", true, 4);

		trackerLayoutDao.setTrackerFieldChoices(preferences, Arrays.asList(hate, neutral, like, love));

		// Switching to template B gives choice slot 0 the Preferences label, leaves custom slot 0
		// undefined, and puts Date in slot 2.
		tracker.setTemplateId(templateB.getId());
		trackerManager.update(user, tracker, actionData);

		layout = trackerManager.getBasicLayout(tracker.getId());

		choice0 = layout.getField(TrackerLayoutLabelDto.getChoiceFieldId(0));
		assertNotNull(choice0);
		assertEquals(preferences.getLabel(), choice0.getLabel());

		custom0 = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
		assertNull(custom0);

		TrackerLayoutLabelDto custom2 = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(2));

		assertEquals(testDateB.getLabel(), custom2.getLabel());
		assertEquals(testDateB.getInputType(), custom2.getInputType());

		item = trackerItemDao.findById(item.getId());

		// Medium (option id 2) has become Neutral (option id 2). The date moved from slot 1 to
		// slot 2 and "12345" from slot 0 to slot 4, following B's Date and Number slots, while
		// slots 0 and 1 are empty.
		assertEqualCollections(Collections.singletonList(neutral), item.getChoiceList(0));
		assertNull(item.getCustomField(0));
		assertNull(item.getCustomField(1));
		assertEquals("1963-11-28 08:00", item.getCustomField(2));
		assertEquals("12345", item.getCustomField(4));

		// Removing the template reference must keep the layout last derived from B, with the same
		// fields.
		tracker.setTemplateId(null);
		trackerManager.update(user, tracker, actionData);

		TrackerLayoutDto _layout = trackerManager.getBasicLayout(tracker.getId());

		assertEqualCollections(layout.getFields(), _layout.getFields());

		TrackerItemDto _item = trackerItemDao.findById(item.getId());
		// compare lists the fields in which two items differ, so an empty list means the item was
		// left unchanged by removing the template.
		assertEqualCollections(Collections.EMPTY_LIST, TrackerItemPropertyComparator.compare(_layout.getFields(), item, _item));
	}

	/**
	 * Creates a Specialist role from the Project Admin role's id, gives a new user only that role
	 * in the project, and checks that a tracker this user creates grants the user issue_add.
	 */
	public void testCreateTrackerWithCustomRole() throws Exception {
		ProjectDto project = findPopulatedProject();

		RoleDto projAdminRole = roleDao.findByNameAndGroupId("Project Admin", project.getGroupId());
		assertNotNull(projAdminRole);

		RoleDto specialRole = new RoleDto();
		specialRole.setName("Specialist");
		specialRole.setDetails("Specialist");
		specialRole.setDescription("Special custom role");

		roleDao.create(specialRole, projAdminRole.getId(), false);
		garbage.add(specialRole);

		UserDto specialist = TestObjectFactory.createUser();
		userDao.create(specialist);
		garbage.add(specialist);

		groupUserRoleDao.create(new GroupUserRoleDto(new GroupDto(project.getGroupId()), specialist, specialRole));

		TrackerDto tracker = TestObjectFactory.createTrackerOfType(6);
		tracker.setProject(project);
		tracker.setCreatedBy(specialist);
		tracker.setUsingWorkflow(false);

		trackerManager.create(specialist, tracker, actionData);

		garbage.add(tracker);

		assertNotNull(trackerDao.findById(specialist, tracker.getId()));

		// Permissions are read through EntityCache for this user and tracker, keyed by permission
		// name.
		Set<String> permissions = EntityCache.getInstance(specialist).getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());

		assertTrue(permissions.contains("issue_add"));
	}

	/**
	 * Predicate for CollectionUtils.find that matches the statistics row whose tracker
	 * IdentifiableDto.equals the given tracker. find returns null when no row matches, which the
	 * tests use to assert absence.
	 */
	static class TrackerStatsFinder implements Predicate {
		private TrackerDto tracker;

		public TrackerStatsFinder(TrackerDto tracker) {
			this.tracker = tracker;
		}

		public boolean evaluate(Object object) {
			TrackerStatsDto stats = (TrackerStatsDto) object;
			return IdentifiableDto.equals(stats.getTracker(), tracker);
		}
	}

}
