/*
 * Integration tests that build a small fixture in the populated test database and then check which
 * users collectTrackerItemNotifees returns, and for which reasons. onSetUp finds the "Project
 * Admin" and "Developer - Intern" roles of the populated project and creates a fresh extra user.
 * It then creates two items in the populated tracker: one supervised by the first admin user, one
 * supervised by the developer role itself. Each test changes assignment, subscriptions or the
 * tracker notification config, then compares the returned map of user to reason set using the
 * strict or loose reason helpers and assertContainsAll. Created objects go into garbage, and the
 * filter test clears the tracker's notification config and any role link it made in a finally
 * block.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager.NotificationReason;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackerItemNotificationManagerTests extends AbstractManagerTests {
	private RoleDto adminRole;
	private RoleDto developerRole;
	/**
	 * Filled in onSetUp with all members of the matching project role. The first entry of each
	 * list becomes userWithAdminRole or userWithDeveloperRole. The whole list is the expected
	 * notifee set whenever the role, not a single user, is the owner or assignee.
	 */
	private List<UserDto> usersWithAdminRole = new ArrayList<UserDto>();
	private List<UserDto> usersWithDeveloperRole = new ArrayList<UserDto>();
	private UserDto userWithAdminRole;
	private UserDto userWithDeveloperRole;
	private UserDto otherUser;
	private TrackerDto tracker;

	/**
	 * Both fixture items have otherUser as submitter, so otherUser is never an owner of either
	 * item.
	 */
	private TrackerItemDto trackerItemOwnedByAdmin;
	private TrackerItemDto trackerItemOwnedByDeveloperRole;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		ProjectDto project = findPopulatedProject();
		otherUser = TestObjectFactory.createUser();
		// The random suffix makes the user name differ from run to run.
		otherUser.setName("otherUser-" + Math.random());
		userDao.create(otherUser);
		garbage.add(otherUser);

		// The role names are matched exactly. If the populated project lacks either role, the
		// assertNotNull checks below fail the setup.
		Map<RoleDto, Set<UserDto>> projectMembers = groupUserRoleDao.findByGroupId(project.getGroupId());
		for (Map.Entry<RoleDto, Set<UserDto>> roleMembers : projectMembers.entrySet()) {
			RoleDto role = roleMembers.getKey();
			if (role.getName().equals("Project Admin")) {
				adminRole = role;
				usersWithAdminRole.addAll(roleMembers.getValue());
			}
			if (role.getName().equals("Developer - Intern")) {
				developerRole = role;
				usersWithDeveloperRole.addAll(roleMembers.getValue());
			}
		}
		assertNotNull(adminRole);
		assertNotNull(developerRole);

		// get(0) throws if a role has no members, so the populated data must have at least one
		// user in each of the two roles.
		userWithAdminRole = usersWithAdminRole.get(0);
		userWithDeveloperRole = usersWithDeveloperRole.get(0);
		assertNotNull(userWithAdminRole);
		assertNotNull(userWithDeveloperRole);
		assertNotNull(otherUser);

		tracker = findPopulatedTracker();
		// Setup aborts unless the developer user holds issue_view in the ACL group looked up for
		// the tracker, a precondition of the role-based expectations below.
		assertTrue("Developer - Intern has not permission on tracker", Acl.hasUserPermission(userWithDeveloperRole, "issue_view", Acl.findGroup(tracker.getId().intValue(), 3)));
		trackerItemOwnedByAdmin = createTrackerItemOwnedBy(userWithAdminRole);
		// This item's supervisor is the role itself, not a user, which is what yields
		// OWNER_AS_ROLE for each role member.
		trackerItemOwnedByDeveloperRole = createTrackerItemOwnedBy(developerRole);
	}

	/**
	 * Persists an item in the shared tracker with the given user or role as its only supervisor
	 * and otherUser as submitter. It relies on tracker having been assigned first in onSetUp.
	 */
	private TrackerItemDto createTrackerItemOwnedBy(NamedDto owner) {
		TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
		trackerItem.setTracker(tracker);
		trackerItem.setSupervisors(Arrays.asList(owner));
		trackerItem.setSubmitter(otherUser);
		trackerItemDao.create(trackerItem);
		garbage.add(trackerItem);
		return trackerItem;
	}

	public void testNotificationOfOwners() {
		// Only owner reasons are requested, so assignment or subscription reasons can never appear
		// in these maps.
		Set<NotificationReason> reasonFilter = EnumSet.of(NotificationReason.OWNER_AS_USER, NotificationReason.OWNER_AS_ROLE);

		Map<UserDto, Set<NotificationReason>> notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByAdmin, reasonFilter);
		// A user owner yields exactly that user with only OWNER_AS_USER. The role owner checked
		// below expands to every role member, each with only OWNER_AS_ROLE.
		assertEqualCollections(new Object[] { userWithAdminRole }, notifications.keySet());
		Set<NotificationReason> reasons = notifications.get(userWithAdminRole);
		assertEqualCollections(new Object[] { NotificationReason.OWNER_AS_USER }, reasons);

		notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByDeveloperRole, reasonFilter);
		assertEqualCollections(usersWithDeveloperRole, notifications.keySet());
		assertNotificationsReasons(notifications, usersWithDeveloperRole, EnumSet.of(NotificationReason.OWNER_AS_ROLE), true);
	}

	/**
	 * Applies the single-user check to each listed user. With strict true the reason set must
	 * equal the expected one exactly; with strict false it need only contain it, so extra reasons
	 * pass.
	 */
	private void assertNotificationsReasons(Map<UserDto, Set<NotificationReason>> notifications,
			List<UserDto> users, Set<NotificationReason> notificationReasons, boolean strict) {
		for(UserDto user : users) {
			assertNotificationsReasons(notifications, user, notificationReasons, strict);
		}
	}

	private void assertNotificationsReasons(
			Map<UserDto, Set<NotificationReason>> notifications,
			UserDto user, Set<NotificationReason> notificationReasons, boolean strict) {
		Set<NotificationReason> reasons = notifications.get(user);
		// A null entry means the user was not collected at all, which is reported before any
		// reason comparison.
		assertNotNull("No reasons found for:" + user, reasons);
		if(strict) {
			assertEqualCollections(notificationReasons, reasons);
		} else {
			assertContainsAll(reasons, notificationReasons);
		}
	}

	/**
	 * Replaces the item's whole assignee list with ids plus id and persists it; either argument
	 * may be null, and two nulls clear the assignment. The raw List lets users and roles be mixed
	 * in one list.
	 */
	private void assignTrackerItemTo(TrackerItemDto trackerItem, List<? extends IdentifiableDto> ids, IdentifiableDto id) {
		List arr = new ArrayList();
		if(ids != null) {
			arr.addAll(ids);
		}
		if(id != null) {
			arr.add(id);
		}
		trackerItem.setAssignedTo(arr);
		trackerItemDao.update(trackerItem);
	}

	public void testNotificationAssignedTo() {
		Set<NotificationReason> reasonFilter = EnumSet.of(NotificationReason.ASSIGNED_TO_USER, NotificationReason.ASSIGNED_TO_ROLE);

		assignTrackerItemTo(trackerItemOwnedByAdmin, null, developerRole);
		// Clearing this item's assignees is why the second lookup must return an empty map.
		assignTrackerItemTo(trackerItemOwnedByDeveloperRole, null, null);

		Map<UserDto, Set<NotificationReason>> notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByAdmin, reasonFilter);
		assertEqualCollections(usersWithDeveloperRole, notifications.keySet());
		assertNotificationsReasons(notifications, usersWithDeveloperRole, EnumSet.of(NotificationReason.ASSIGNED_TO_ROLE), true);

		notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByDeveloperRole, reasonFilter);
		assertTrue(notifications.isEmpty());

		assignTrackerItemTo(trackerItemOwnedByDeveloperRole, null, userWithAdminRole);
		notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByDeveloperRole, reasonFilter);
		assertEqualCollections(new Object[] { userWithAdminRole }, notifications.keySet());
		assertNotificationsReasons(notifications, userWithAdminRole, EnumSet.of(NotificationReason.ASSIGNED_TO_USER), true);

		// Assigned both to adminRole and to userWithAdminRole, the keys become all admin-role
		// members. userWithAdminRole, matched both ways, must carry both reasons.
		assignTrackerItemTo(trackerItemOwnedByDeveloperRole, Arrays.<RoleDto>asList(adminRole), userWithAdminRole);
		notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByDeveloperRole, reasonFilter);
		assertEqualCollections(usersWithAdminRole, notifications.keySet());
		assertNotificationsReasons(notifications, userWithAdminRole, EnumSet.of(NotificationReason.ASSIGNED_TO_USER,
				NotificationReason.ASSIGNED_TO_ROLE), true);
	}

	public void testComplexNotificationsCalculation() {
		assignTrackerItemTo(trackerItemOwnedByAdmin, null, developerRole);
		subscriptionManager.updateSubscription(otherUser, new Integer(9), trackerItemOwnedByAdmin, true);
		subscriptionManager.updateSubscription(userWithAdminRole, new Integer(9), trackerItemOwnedByAdmin, true);

		// No reason filter is passed, so any reason kind may appear. Hence the keys are checked
		// with assertContainsAll rather than exact equality.
		Map<UserDto, Set<NotificationReason>> notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByAdmin);
		Set<UserDto> expectedNotifeeUsers = new HashSet<UserDto>();
		expectedNotifeeUsers.addAll(usersWithDeveloperRole);
		expectedNotifeeUsers.add(userWithAdminRole);
		assertContainsAll(notifications.keySet(), expectedNotifeeUsers);
		// userWithAdminRole is both supervisor and subscriber and must have exactly these two
		// reasons. Developers are checked loosely, so further reasons for them still pass.
		assertNotificationsReasons(notifications, userWithAdminRole, EnumSet.of(
				NotificationReason.SUBSCRIBED_BY_USER,// subscribed by userWithAdminRole explicitely
				NotificationReason.OWNER_AS_USER// supervisor in trackerItemOwnedByAdmin
			), true);
		assertNotificationsReasons(notifications, usersWithDeveloperRole, EnumSet.of(
				NotificationReason.ASSIGNED_TO_ROLE
			), false);
	}

	/**
	 * Checks a developer-role subscription restricted by a saved tracker view. The item's status
	 * decides whether the view matches. The subscription's onlyMembers flag and the global Config
	 * setting decide whether indirect role members, reached through a linked role, are included.
	 */
	public void testNotificationFilter() {
		ProjectDto project = findPopulatedProject();
		// target is never persisted; it only carries the tracker into the subscription config.
		TrackerItemDto target = new TrackerItemDto();
		target.setTracker(tracker);

		TrackerViewDto filter = new TrackerViewDto();
		filter.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		filter.setEntityId(tracker.getId());
		filter.setName("Open issues");
		// The criteria string is stored as given. The assertions below rely on it evaluating false
		// while the item's status is null and true once the status is set.
		filter.setRawCriteria("7,e,!null:6;");
		trackerViewDao.create(filter);
		garbage.add(filter);

		TrackerNotificationDto subscribe = new TrackerNotificationDto();
		subscribe.setTrackerItem(target);
		subscribe.setFilter(filter);
		subscribe.setRole(developerRole);
		subscribe.setOnlyMembers(true);

		// Any existing notification config of the tracker is removed first, so the read-back below
		// finds exactly one entry.
		trackerDao.deleteNotificationsByTrackerId(tracker.getId());

		LinkedRoleDto link = null;
		// The flag is false here and true on the next line. The test needs the true call to return
		// more users than the false one.
		Set<UserDto> directMembers = groupUserRoleDao.findUsersByGroupAndRoles(project.getGroupId(), Collections.singletonList(developerRole), false);
		Set<UserDto> allMembers = groupUserRoleDao.findUsersByGroupAndRoles(project.getGroupId(), Collections.singletonList(developerRole), true);
		if (allMembers.size() == directMembers.size()) {
			// impossible to test member filtering when there are no members of subrole
			// create one
			RoleDto userRole = roleDao.findByNameAndGroupId("user", GroupDto.ACCOUNT_GROUP.getId());
			// Links developerRole to the account-level "user" role. The new user created in that
			// role then counts in allMembers but not in directMembers.
			link = new LinkedRoleDto(developerRole, userRole);
			linkedRoleDao.create(link);

			UserDto newUser = TestObjectFactory.createUser();
			userDao.create(newUser);
			garbage.add(newUser);

			groupUserRoleDao.create(new GroupUserRoleDto(GroupDto.ACCOUNT_GROUP, newUser, userRole));

			allMembers = groupUserRoleDao.findUsersByGroupAndRoles(project.getGroupId(), Collections.singletonList(developerRole), true);
		}
		// Deactivated users are dropped from allMembers, so the later containsAll checks compare
		// only against activated users.
		Iterator<UserDto> uit = allMembers.iterator();
		while (uit.hasNext()) {
			if (!uit.next().isActivated()) {
				uit.remove();
			}
		}
		try {
			// This fails if no indirect members exist even after linking. It sits inside try so
			// the finally block still removes the config and the link.
			assertTrue(allMembers.size() > directMembers.size());

			trackerDao.setNotificationConfig(Collections.singletonList(subscribe));

			assertNull(trackerItemOwnedByDeveloperRole.getStatus());

			// Reads the config back for the item: one entry, the same filter ignoring its
			// predicate property, and onlyMembers still true.
			List<TrackerNotificationDto> check = trackerDao.findItemNotificationConfig(trackerItemOwnedByDeveloperRole, true);
			assertNotNull(check);
			assertEquals(1, check.size());
			assertBeanEquals(filter, check.get(0).getFilter(), "predicate");
			assertTrue(check.get(0).isOnlyMembers());

			// filter on status, but status is NULL -> should not get notified
			assertFalse(filter.evaluate(trackerItemOwnedByDeveloperRole));
			EnumSet<NotificationReason> onlySubscribers = EnumSet.of(NotificationReason.SUBSCRIBED_BY_ROLE, NotificationReason.SUBSCRIBED_BY_USER);
			Map<UserDto, Set<NotificationReason>> notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByDeveloperRole, onlySubscribers);
			assertTrue(notifications.isEmpty());

			// set status, it'll match the filter and should get notified
			trackerItemOwnedByDeveloperRole.setStatus(new NamedDto(Integer.valueOf(1), "New"));
			assertTrue(check.get(0).getFilter().evaluate(trackerItemOwnedByDeveloperRole));
			notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByDeveloperRole, onlySubscribers);
			assertFalse(notifications.isEmpty());
			// With onlyMembers true, only direct role members are notified, so the count equals
			// directMembers and all of them are present.
			assertEquals(directMembers.size(), notifications.size());
			assertTrue(notifications.keySet().containsAll(directMembers));

			// check that NOT only the project members that has the given role will receive notification
			subscribe.setOnlyMembers(false);
			trackerDao.setNotificationConfig(Collections.singletonList(subscribe));
			Config.setNotificationMailsOnlyToProjectMembers(false);
			notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByDeveloperRole, onlySubscribers);
			assertTrue(notifications.keySet().containsAll(allMembers));

			// check filtering to only members
			Config.setNotificationMailsOnlyToProjectMembers(true);
			notifications = trackerItemNotificationManager.collectTrackerItemNotifees(trackerItemOwnedByDeveloperRole, onlySubscribers);
			assertFalse(notifications.keySet().containsAll(allMembers));
		} finally {
			// Runs even when an assertion fails: it removes the tracker's notification config and
			// the role link created above, found through its parent role.
			trackerDao.deleteNotificationsByTrackerId(tracker.getId());
			if (link != null) {
				linkedRoleDao.deleteByParentRoleId(link.getParentRole().getId());
			}
		}
	}

	/**
	 * Gathers every expected element that checked lacks, using contains, so the failure message
	 * lists all missing ones at once. Extra elements in checked are ignored.
	 */
	private void assertContainsAll(Collection checked, Collection expectedContent) {
		Collection doesNotContain = new ArrayList();
		for (Object object : expectedContent) {
			if(!checked.contains(object)) {
				doesNotContain.add(object);
			}
		}
		assertTrue("Checked collection should contain all elements, but it does not contain " + doesNotContain, doesNotContain.isEmpty());
	}
}
