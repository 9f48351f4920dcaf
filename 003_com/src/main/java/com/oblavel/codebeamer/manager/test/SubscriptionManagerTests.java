/*
 * Tests the subscription manager against the notification rows kept by the artifact, tracker and
 * SCM change set DAOs. Each test writes user-based or role-based rows through a DAO or the
 * manager. It then checks what findSubscriptionByUserAndEntity reports as subscribed and editable,
 * or checks which rows the DAO finders still return. One test reads a document through the
 * DisplayDocument servlet and counts the mails collected by MailTransporter. The role-based tests
 * rely on the static projAdmin role that setUpBeforeClass looks up, and the tracker tests rely on
 * onSetUp clearing the populated tracker's notifications before each test.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetNotificationDto;
import com.oblavel.codebeamer.persistence.dto.SubscriptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;

public class SubscriptionManagerTests extends AbstractManagerTests {
	/**
	 * Project Admin role of the populated project's group, resolved once in setUpBeforeClass and
	 * shared by every role-based test below; it stays null if those tests run without that setup.
	 */
	protected static RoleDto projAdmin = null;

	/**
	 * Runs before each test: after the inherited setup it removes every notification row of the
	 * populated tracker, so the tracker tests start from a tracker with no stored subscriptions
	 * regardless of what an earlier test left behind.
	 */
	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		trackerDao.deleteNotificationsByTrackerId(findPopulatedTracker().getId());
	}

	/**
	 * Runs once for the class: it resolves the project group, asserts that the populated user
	 * holds the Project Admin role there, and grants that role the tracker_subscribe and
	 * issue_subscribe permissions when the user does not already have them.
	 */
	@Override
	protected void setUpBeforeClass() throws Exception {
		super.setUpBeforeClass();

		ProjectDto project = findPopulatedProject();
		// The group is looked up by the project entity type and project id; the role and
		// permission checks below are all scoped to this group.
		GroupDto prjGrp = groupDao.findByTypeAndObjectId(ArtifactManager.PROJECT, project.getId());
		UserDto user = findPopulatedUser();

		projAdmin = Acl.findRole("Project Admin", prjGrp);
		assertNotNull("Project role 'Project Admin' not found", projAdmin);
		// The role-based tests assume that a subscription made for projAdmin reaches this user, so
		// setup fails early here if the membership is missing.
		assertTrue("User '" + user + "' not in role '" + projAdmin + "'", Acl.isUserInRole(user, projAdmin, prjGrp));

		PermissionDto trackerSubscriber = Acl.findPermission("tracker_subscribe");
		// A permission row is created only when the user lacks the permission, so repeated runs do
		// not add duplicate role/permission rows for the group.
		if (!Acl.hasUserPermission(user, trackerSubscriber, prjGrp)) {
			GroupRolePermissionDto perm = new GroupRolePermissionDto();
			perm.setGroup(prjGrp);
			perm.setRole(projAdmin);
			perm.setPermission(trackerSubscriber);
			groupRolePermissionDao.create(perm);
		}
		// Same grant-if-missing step as above, this time for the issue_subscribe permission.
		PermissionDto issueSubscriber = Acl.findPermission("issue_subscribe");
		if (!Acl.hasUserPermission(user, issueSubscriber, prjGrp)) {
			GroupRolePermissionDto perm = new GroupRolePermissionDto();
			perm.setGroup(prjGrp);
			perm.setRole(projAdmin);
			perm.setPermission(issueSubscriber);
			groupRolePermissionDao.create(perm);
		}
	}

	/**
	 * Checks that a read of a document mails every subscribed member except the reader, first with
	 * subscriptions on the artifact itself and then with subscriptions on its parent directory.
	 */
	public void testUserBasedArtifactSubscriptionAndNotification() throws Exception {
		ArtifactDto artifact = findPopulatedArtifact();
		ArtifactDto directory = findPopulatedDirectory();
		UserDto user = findPopulatedUser();
		Set<UserDto> members = findPopulatedProjectMembers();
		// More than two members are needed so that the expected count of members.size() - 1 stays
		// above one and the reader's exclusion can be told apart from a single recipient.
		assertTrue(members.size() > 2);
		// This list holds one config for the artifact and one for the directory per member, with
		// no read or write flags set; it is reused later to delete whatever configs exist for
		// those pairs.
		List<ArtifactNotificationConfigDto> deletingDirectoryAndArtifactNotifications = new ArrayList<ArtifactNotificationConfigDto>();
		for (UserDto u : members) {
			ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
			notification.setArtifact(artifact);
			notification.setUser(u);
			deletingDirectoryAndArtifactNotifications.add(notification);

			notification = new ArtifactNotificationConfigDto();
			notification.setArtifact(directory);
			notification.setUser(u);
			deletingDirectoryAndArtifactNotifications.add(notification);
		}

		artifactDao.deleteNotificationConfigs(deletingDirectoryAndArtifactNotifications);
		// Baseline: with no configs left for the artifact or the directory, a read must produce no
		// mail at all.
		assertEquals(0, fireReadRequestAndGetNotifications(user, artifact).size());

		UserDto executor = null;
		// Takes the first member other than the reader and gives that member a random e-mail
		// address when none is set; assertNotNull then proves such a member exists.
		for (UserDto u : members) {
			if (u.equals(user)) {
				continue;
			}

			executor = u;
			if (executor.getEmail() == null) {
				executor.setEmail(TestObjectFactory.getRandomEmailAddress());
			}
			break;
		}
		assertNotNull(executor);

		List<ArtifactNotificationConfigDto> membersDirectoryAndArtifactNotifications = new ArrayList<ArtifactNotificationConfigDto>();

		// Each member, the reader included, is subscribed to read events of the artifact and not
		// to write events.
		for (UserDto u : members) {
			ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
			notification.setArtifact(artifact);
			notification.setUser(u);
			notification.setReadNotification(ArtifactNotificationConfigDto.SUBSCRIBED);
			notification.setWriteNotification(ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
			membersDirectoryAndArtifactNotifications.add(notification);
		}
		assertFalse(membersDirectoryAndArtifactNotifications.isEmpty());
		artifactDao.setNotificationConfig(membersDirectoryAndArtifactNotifications);

		List<MimeMessage> messages = fireReadRequestAndGetNotifications(user, artifact);
		// The reader is not mailed about their own read, so with, say, 4 members and the reader
		// among them the read yields 3 messages.
		assertEquals(members.size() - 1, messages.size());

		// Reusing the deletion list removes the artifact configs just set; the read that follows
		// must again send nothing.
		artifactDao.deleteNotificationConfigs(deletingDirectoryAndArtifactNotifications);
		assertEquals(0, fireReadRequestAndGetNotifications(user, artifact).size());

		// The directory-level part below is valid only if the artifact's parent is exactly this
		// directory, since the read events reach the members through that parent.
		assertTrue(artifact.getParent() != null && artifact.getParent().getId() != null && artifact.getParent().getId().equals(directory.getId()));

		membersDirectoryAndArtifactNotifications = new ArrayList<ArtifactNotificationConfigDto>();

		// Same read-only subscription as before, but placed on the parent directory instead of the
		// artifact.
		for (UserDto u : members) {
			ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
			notification.setArtifact(directory);
			notification.setUser(u);
			notification.setReadNotification(ArtifactNotificationConfigDto.SUBSCRIBED);
			notification.setWriteNotification(ArtifactNotificationConfigDto.NOT_SUBSCRIBED);
			membersDirectoryAndArtifactNotifications.add(notification);
		}
		assertFalse(membersDirectoryAndArtifactNotifications.isEmpty());
		artifactDao.setNotificationConfig(membersDirectoryAndArtifactNotifications);

		messages = fireReadRequestAndGetNotifications(user, artifact);
		// A read of the child artifact must produce the same count as a direct subscription, so
		// directory read subscriptions apply to the documents inside it.
		assertEquals(members.size() - 1, messages.size());

		// Final cleanup with the same list leaves no artifact or directory configs for the members
		// and checks that reads are silent again.
		artifactDao.deleteNotificationConfigs(deletingDirectoryAndArtifactNotifications);
		assertEquals(0, fireReadRequestAndGetNotifications(user, artifact).size());
	}

	/**
	 * Reads the artifact as the given user through a DisplayDocument servlet and returns the mails
	 * queued during that request. The servlet gets a mock servlet context and config, and the
	 * request carries the artifact id as doc_id. Messages are copied into a new list before
	 * MailTransporter is cleared, so the returned list holds only this request's mails and the
	 * next call starts from an empty queue.
	 */
	protected List<MimeMessage> fireReadRequestAndGetNotifications(UserDto user, ArtifactDto artifact) throws ServletException {
		DisplayDocument displayDocumentServlet = new DisplayDocument() {
			@Override
			public ServletContext getServletContext() {
				return MockObjectFactory.createServletContext();
			}
		};
		displayDocumentServlet.init(MockObjectFactory.createServletConfig());

		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		request.addParameter("doc_id", artifact.getId().toString());
		// Any exception thrown while the servlet serves the mock request is dropped, so the result
		// depends only on the mail that was sent.
		try {
			displayDocumentServlet.service(request, response);
		} catch (Exception e) {
		}

		List<MimeMessage> messages = new ArrayList<MimeMessage>(MailTransporter.getLastMessages());
		MailTransporter.clearLastMessage();

		return messages;
	}

	/**
	 * Walks one user through the artifact subscription life cycle: no subscription on the user's
	 * own home page, none on a plain artifact, a write subscription set through the artifact
	 * manager, the same state seen through the directory listing, and finally removal through the
	 * subscription manager.
	 */
	public void testUserBasedArtifactSubscription() {
		ArtifactDto artifact = findPopulatedArtifact();
		UserDto user = findPopulatedUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		// The home page is found or created for the same user acting on it; the user's config for
		// it is then deleted so the checks start with no stored subscription.
		WikiPageDto userPage = wikiPageManager.findOrCreateUserHomePage(user, user, request);
		ArtifactNotificationConfigDto notification = new ArtifactNotificationConfigDto();
		notification.setArtifact(userPage);
		notification.setUser(user);
		artifactDao.deleteNotificationConfigs(PersistenceUtils.createSingleItemList(notification));

		// 1) User subscription for his/her own new user page
		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, ArtifactManager.ARTIFACT, userPage);
		// Even with no stored row the manager returns a subscription with both settings present;
		// both are unsubscribed and the write setting is editable by the user.
		assertNotNull("UserPageSubscription not found", subscription);
		assertNotNull("UserPageSubscription read setting null", subscription.getReadEventSetting());
		assertNotNull("UserPageSubscription write setting null", subscription.getWriteEventSetting());
		assertFalse("Wrong UserPageSubscription read subscription", subscription.getReadEventSetting().isSubscribed());
		assertFalse("Wrong UserPageSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("Wrong UserPageSubscription write editable", subscription.getWriteEventSetting().isEditable());

		// 2) Check the user-based artifact subscription
		notification.setArtifact(artifact);
		artifactDao.deleteNotificationConfigs(PersistenceUtils.createSingleItemList(notification));
		subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, ArtifactManager.ARTIFACT, artifact);
		assertNotNull("ArtifactSubscription not found", subscription);
		assertNotNull("ArtifactSubscription read setting null", subscription.getReadEventSetting());
		assertNotNull("ArtifactSubscription write setting null", subscription.getWriteEventSetting());
		assertFalse("Wrong ArtifactSubscription read subscription", subscription.getReadEventSetting().isSubscribed());
		assertFalse("Wrong ArtifactSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("Wrong ArtifactSubscription write editable", subscription.getWriteEventSetting().isEditable());

		// 3) Subscribed to an artifact for write
		artifactManager.setNotifications(user, artifact, ArtifactNotificationConfigDto.NOT_SUBSCRIBED, ArtifactNotificationConfigDto.SUBSCRIBED);
		subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, ArtifactManager.ARTIFACT, artifact);
		assertNotNull("ArtifactSubscription not found", subscription);
		assertNotNull("ArtifactSubscription read setting null", subscription.getReadEventSetting());
		assertNotNull("ArtifactSubscription write setting null", subscription.getWriteEventSetting());
		assertFalse("Wrong ArtifactSubscription read subscription", subscription.getReadEventSetting().isSubscribed());
		assertTrue("Wrong ArtifactSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("Wrong ArtifactSubscription write editable", subscription.getWriteEventSetting().isEditable());

		// 4) Find the subscriptions of the child artifacts of a directory
		assertNotNull(artifact.getProject());
		assertNotNull(artifact.getParent());
		// The directory listing returns a map keyed by artifact id for the children of the
		// artifact's parent; the entry for this artifact must show the same write subscription as
		// the direct lookup.
		Map<Integer, SubscriptionDto> subscriptions = subscriptionManager.findDirectoryContentSubscriptions(user, artifact.getProject().getId(),
				artifact.getParent().getId());
		assertNotNull("findDirectoryContentSubscriptions returned null", subscriptions);
		subscription = subscriptions.get(artifact.getId());
		assertNotNull("ArtifactSubscription not found", subscription);
		assertNotNull("ArtifactSubscription read setting null", subscription.getReadEventSetting());
		assertNotNull("ArtifactSubscription write setting null", subscription.getWriteEventSetting());
		assertFalse("Wrong ArtifactSubscription read subscription", subscription.getReadEventSetting().isSubscribed());
		assertTrue("Wrong ArtifactSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("Wrong ArtifactSubscription write editable", subscription.getWriteEventSetting().isEditable());

		// 5) Remove the user-based subscription
		subscriptionManager.updateSubscription(user, ArtifactManager.ARTIFACT, artifact, false);
		Map<Integer, List<ArtifactNotificationConfigDto>> artifactNotifications = artifactDao
				.findArtifactNotificationConfig(PersistenceUtils.createSingleItemList(artifact), PersistenceUtils.createSingleItemList(user), null);
		assertNotNull("artifactNotifications should not be null", artifactNotifications);
		assertTrue("artifactNotifications should be empty", artifactNotifications.isEmpty());
	}

	/**
	 * A config stored for the Project Admin role makes the user subscribed for read and write
	 * because the user holds that role, but the write setting is not editable, since it comes from
	 * the role and not from the user.
	 */
	public void testRoleBasedArtifactSubscription() {
		ArtifactDto artifact = findPopulatedArtifact();
		UserDto user = findPopulatedUser();

		ArtifactNotificationConfigDto notificationConfig = new ArtifactNotificationConfigDto();
		notificationConfig.setArtifact(artifact);
		notificationConfig.setRole(projAdmin);
		notificationConfig.setReadNotification(ArtifactNotificationConfigDto.SUBSCRIBED);
		notificationConfig.setWriteNotification(ArtifactNotificationConfigDto.SUBSCRIBED);
		List<ArtifactNotificationConfigDto> notificationConfigs = PersistenceUtils.createSingleItemList(notificationConfig);
		artifactDao.setNotificationConfig(notificationConfigs);

		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, ArtifactManager.ARTIFACT, artifact);
		assertNotNull("ArtifactSubscription not found", subscription);
		assertNotNull("ArtifactSubscription read setting null", subscription.getReadEventSetting());
		assertNotNull("ArtifactSubscription write setting null", subscription.getWriteEventSetting());
		assertTrue("Wrong ArtifactSubscription read subscription", subscription.getReadEventSetting().isSubscribed());
		assertTrue("Wrong ArtifactSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertFalse("Wrong ArtifactSubscription write editable", subscription.getWriteEventSetting().isEditable());

		// Cleanup; the check that follows accepts either null or an empty map from the
		// role-filtered query.
		artifactDao.deleteNotificationConfigs(notificationConfigs);

		Map<Integer, List<ArtifactNotificationConfigDto>> artifactNotifications = artifactDao.findArtifactNotificationConfig(PersistenceUtils
				.createSingleItemList(artifact), null, PersistenceUtils.createSingleItemList(projAdmin));
		assertTrue("Deleting artifact notifications failed", artifactNotifications == null || artifactNotifications.isEmpty());
	}

	/**
	 * Follows a user's tracker subscription through missing, set by the DAO, deleted, then set and
	 * cleared through updateSubscription. The entity type value is passed unchanged to every
	 * subscription manager call in this test.
	 */
	public void testUserBasedTrackerSubscription() {
		TrackerDto tracker = findPopulatedTracker();
		UserDto user = findPopulatedUser();
		Integer entityType = new Integer(3);
		// The config names the tracker through a fresh tracker item that carries only the tracker,
		// with no item of its own; setNotified(TRUE) marks the subscribed state.
		TrackerNotificationDto trackerNotification = new TrackerNotificationDto();
		trackerNotification.setTrackerItem(new TrackerItemDto());
		trackerNotification.getTrackerItem().setTracker(tracker);
		trackerNotification.setUser(user);
		trackerNotification.setNotified(Boolean.TRUE);
		trackerDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(trackerNotification));

		Map<Integer, List<TrackerNotificationDto>> TrackerNotifications = trackerDao.findTrackerNotifications(PersistenceUtils
				.createSingleItemList(tracker), PersistenceUtils.createSingleItemList(user), null);
		// Start state: the user has no row for this tracker, and onSetUp has already cleared the
		// tracker's rows.
		assertTrue("TrackerNotifications should be empty", TrackerNotifications.isEmpty());

		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, entityType, tracker);
		assertNotNull("TrackerSubscription not found", subscription);
		// Tracker subscriptions carry only a write setting; the read setting is null, and a
		// missing row still gives an unsubscribed, editable write setting.
		assertNull("TrackerSubscription read setting not null", subscription.getReadEventSetting());
		assertNotNull("TrackerSubscription write setting null", subscription.getWriteEventSetting());
		assertFalse("Wrong TrackerSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("User based TrackerSubscription should be editable", subscription.getWriteEventSetting().isEditable());

		// With the row stored, the same lookup must now report the write setting as subscribed and
		// still editable by the user.
		trackerDao.setNotificationConfig(PersistenceUtils.createSingleItemList(trackerNotification));

		subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, entityType, tracker);
		assertNotNull("TrackerSubscription not found", subscription);
		assertNull("TrackerSubscription read setting not null", subscription.getReadEventSetting());
		assertNotNull("TrackerSubscription write setting null", subscription.getWriteEventSetting());
		assertTrue("Wrong TrackerSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("User based TrackerSubscription should be editable", subscription.getWriteEventSetting().isEditable());

		trackerDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(trackerNotification));

		TrackerNotifications = trackerDao.findTrackerNotifications(PersistenceUtils.createSingleItemList(tracker), PersistenceUtils
				.createSingleItemList(user), null);
		assertNotNull("TrackerNotifications should not be null", TrackerNotifications);
		assertTrue("TrackerNotifications should be empty", TrackerNotifications.isEmpty());

		// Passing true makes the manager create the user's row, so the DAO query is no longer
		// empty; passing false afterwards removes it again.
		subscriptionManager.updateSubscription(user, entityType, tracker, true);

		TrackerNotifications = trackerDao.findTrackerNotifications(PersistenceUtils.createSingleItemList(tracker), PersistenceUtils
				.createSingleItemList(user), null);
		assertNotNull("TrackerNotifications should not be null", TrackerNotifications);
		assertFalse("TrackerNotifications should not be empty", TrackerNotifications.isEmpty());

		subscriptionManager.updateSubscription(user, entityType, tracker, false);

		TrackerNotifications = trackerDao.findTrackerNotifications(PersistenceUtils.createSingleItemList(tracker), PersistenceUtils
				.createSingleItemList(user), null);
		assertNotNull("TrackerNotifications should not be null", TrackerNotifications);
		assertTrue("TrackerNotifications should be empty", TrackerNotifications.isEmpty());
	}

	/**
	 * A tracker row stored for the Project Admin role shows up for the user as a subscribed write
	 * setting that the user cannot edit, with no read setting.
	 */
	public void testRoleBasedTrackerSubscription() {
		TrackerDto tracker = findPopulatedTracker();
		UserDto user = findPopulatedUser();
		Integer entityType = new Integer(3);
		TrackerNotificationDto trackerNotification = new TrackerNotificationDto();
		trackerNotification.setTrackerItem(new TrackerItemDto());
		trackerNotification.getTrackerItem().setTracker(tracker);
		trackerNotification.setRole(projAdmin);
		trackerNotification.setNotified(Boolean.TRUE);
		List<TrackerNotificationDto> trackerNotifications = PersistenceUtils.createSingleItemList(trackerNotification);
		trackerDao.setNotificationConfig(trackerNotifications);

		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, entityType, tracker);
		assertNotNull("TrackerSubscription not found", subscription);
		assertNull("TrackerSubscription read setting not null", subscription.getReadEventSetting());
		assertNotNull("TrackerSubscription write setting null", subscription.getWriteEventSetting());
		assertTrue("Wrong TrackerSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertFalse("Role based TrackerSubscription should not be editable", subscription.getWriteEventSetting().isEditable());

		// Cleanup of the role row; the role-filtered query may return null or an empty map.
		trackerDao.deleteNotificationConfig(trackerNotifications);

		Map<Integer, List<TrackerNotificationDto>> remainingNotifications = trackerDao.findTrackerNotifications(PersistenceUtils
				.createSingleItemList(tracker), null, PersistenceUtils.createSingleItemList(projAdmin));
		assertTrue("Deleting tracker notifications failed", remainingNotifications == null || remainingNotifications.isEmpty());
	}

	/**
	 * Stores a user row for a tracker item and checks it both through the single-entity lookup and
	 * through the tracker-wide item map, then removes it through the manager.
	 */
	public void testUserBasedTrackerItemSubscription() {
		TrackerItemDto item = findPopulatedTrackerItem();
		UserDto user = findPopulatedUser();
		// The entity type value used for tracker items differs from the one used for trackers and
		// is passed unchanged to the manager calls below.
		Integer entityType = new Integer(9);
		TrackerNotificationDto trackerNotification = new TrackerNotificationDto();
		trackerNotification.setTrackerItem(item);
		trackerNotification.setUser(user);
		trackerNotification.setNotified(Boolean.TRUE);
		trackerDao.setNotificationConfig(PersistenceUtils.createSingleItemList(trackerNotification));

		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, entityType, item);
		assertNotNull("ItemSubscription not found", subscription);
		assertNull("ItemSubscription read should be null", subscription.getReadEventSetting());
		assertNotNull("ItemSubscription write setting null", subscription.getWriteEventSetting());
		assertTrue("Wrong ItemSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("User based ItemSubscription should be editable", subscription.getWriteEventSetting().isEditable());

		assertNotNull("Item must belong to a Tracker", item.getTracker());
		// The map holds the user's subscriptions for the items of the item's tracker, keyed by
		// item id, and must carry the same write subscription as the direct lookup.
		Map<Integer, SubscriptionDto> trackerItemSubscriptions = subscriptionManager.findTrackerItemSubscriptions(user, item.getTracker());
		assertNotNull("findTrackerItemSubscriptions must return a not null Map", trackerItemSubscriptions);
		subscription = trackerItemSubscriptions.get(item.getId());
		assertNotNull("ItemSubscription not found", subscription);
		assertNull("ItemSubscription read should be null", subscription.getReadEventSetting());
		assertNotNull("ItemSubscription write setting null", subscription.getWriteEventSetting());
		assertTrue("Wrong ItemSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("User based ItemSubscription should be editable", subscription.getWriteEventSetting().isEditable());

		// Passing false removes the user's row, so the item query for this user returns an empty,
		// non-null map.
		subscriptionManager.updateSubscription(user, entityType, item, false);

		Map<Integer, List<TrackerNotificationDto>> TrackerNotifications = trackerDao.findTrackerItemNotifications(PersistenceUtils
				.createSingleItemList(item), PersistenceUtils.createSingleItemList(user), null);
		assertNotNull("ItemNotifications should not be null", TrackerNotifications);
		assertTrue("ItemNotifications should be empty", TrackerNotifications.isEmpty());
	}

	/**
	 * A row stored for the Project Admin role on the item yields a subscribed write setting that
	 * is not editable for the user, and no read setting.
	 */
	public void testRoleBasedTrackerItemSubscription() {
		TrackerItemDto item = findPopulatedTrackerItem();
		UserDto user = findPopulatedUser();
		Integer entityType = new Integer(9);
		TrackerNotificationDto trackerNotification = new TrackerNotificationDto();
		trackerNotification.setTrackerItem(item);
		trackerNotification.setRole(projAdmin);
		trackerNotification.setNotified(Boolean.TRUE);
		List<TrackerNotificationDto> trackerNotifications = PersistenceUtils.createSingleItemList(trackerNotification);
		trackerDao.setNotificationConfig(trackerNotifications);

		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, entityType, item);
		assertNotNull("ItemSubscription not found", subscription);
		assertNull("ItemSubscription read setting should be null", subscription.getReadEventSetting());
		assertNotNull("ItemSubscription write must be not null", subscription.getWriteEventSetting());
		assertTrue("Wrong ItemSubscription write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertFalse("Role based ItemSubscription should not be editable", subscription.getWriteEventSetting().isEditable());

		// Cleanup of the role row; the role-filtered query may return null or an empty map.
		trackerDao.deleteNotificationConfig(trackerNotifications);

		Map<Integer, List<TrackerNotificationDto>> remainingNotifications = trackerDao.findTrackerItemNotifications(PersistenceUtils
				.createSingleItemList(item), null, PersistenceUtils.createSingleItemList(projAdmin));
		assertTrue("Deleting item notifications failed", remainingNotifications == null || remainingNotifications.isEmpty());
	}

	/**
	 * Checks user-level SCM change set subscriptions on a project, then the DAO's delete of
	 * project rows for users outside a given list. A change set is created for the project first,
	 * and all change sets of the project are deleted at the end.
	 */
	public void testUserBasedScmChangeSetSubscription() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		ProjectDto project = findPopulatedProject();
		UserDto user = findPopulatedUser();
		Integer entityType = new Integer(7);

		changeSet.setProject(project);
		changeSet.setSubmitter(user);
		// The change set gets an empty tracker item set and the populated user as submitter before
		// it is stored.
		changeSet.setTrackerItems(Collections.EMPTY_SET);
		scmChangeSetDao.create(changeSet);

		// The notification row is tied to the project and the user; the subscription is then
		// looked up with the project as the entity.
		ScmChangeSetNotificationDto scmNotification = new ScmChangeSetNotificationDto();
		scmNotification.setProject(changeSet.getProject());
		scmNotification.setUser(user);
		scmChangeSetDao.setNotificationConfig(PersistenceUtils.createSingleItemList(scmNotification));

		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, entityType, project);
		assertNotNull("ScmChangeSetNotificationDto not found", subscription);
		assertNull("ScmChangeSetNotificationDto read should be null", subscription.getReadEventSetting());
		assertNotNull("ScmChangeSetNotificationDto write setting should not be null", subscription.getWriteEventSetting());
		assertTrue("Wrong ScmChangeSetNotificationDto write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertTrue("User based ScmChangeSetNotificationDto should be editable", subscription.getWriteEventSetting().isEditable());

		// The DAO row is removed before updateSubscription(true) so that the lookup below finds
		// only the row the manager itself creates.
		scmChangeSetDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(scmNotification));

		subscriptionManager.updateSubscription(user, entityType, project, true);
		// The finder returns a map keyed by project id; the value for this project is the list of
		// matching rows, or null when the project has no rows for this user.
		List<ScmChangeSetNotificationDto> projectNotifications = (List) scmChangeSetDao.findScmChangeSetNotifications(
				PersistenceUtils.createSingleItemList(changeSet.getProject()), PersistenceUtils.createSingleItemList(user), null).get(project.getId());
		assertTrue("Notification registered via SubscriptionManager not found", projectNotifications != null && !projectNotifications.isEmpty());

		subscriptionManager.updateSubscription(user, entityType, project, false);
		projectNotifications = (List) scmChangeSetDao.findScmChangeSetNotifications(
				PersistenceUtils.createSingleItemList(changeSet.getProject()), PersistenceUtils.createSingleItemList(user), null).get(project.getId());
		assertTrue("Notification deleted via SubscriptionManager still exists", projectNotifications == null || projectNotifications.isEmpty());

		scmNotification = new ScmChangeSetNotificationDto();
		scmNotification.setProject(changeSet.getProject());
		scmNotification.setUser(user);
		scmChangeSetDao.setNotificationConfig(PersistenceUtils.createSingleItemList(scmNotification));

		projectNotifications = (List) scmChangeSetDao.findScmChangeSetNotifications(
				PersistenceUtils.createSingleItemList(changeSet.getProject()), PersistenceUtils.createSingleItemList(user), null).get(project.getId());
		// A fresh row is stored so the three deletes below each start with one row for the user.
		assertFalse(projectNotifications.isEmpty());

		// The user is in the list of users to keep, so the row survives and the list stays
		// non-empty.
		scmChangeSetDao.deleteNotificationConfigByProjectIdAndUsersNotIn(changeSet.getProject().getId(), PersistenceUtils
				.createSingleItemList(user));

		projectNotifications = (List) scmChangeSetDao.findScmChangeSetNotifications(
				PersistenceUtils.createSingleItemList(changeSet.getProject()), PersistenceUtils.createSingleItemList(user), null).get(project.getId());
		assertFalse(projectNotifications.isEmpty());

		// The keep list now holds only Integer.MAX_VALUE and not the user, so the user's row is
		// deleted and the map holds no entry for the project, giving null.
		scmChangeSetDao.deleteNotificationConfigByProjectIdAndUsersNotIn(changeSet.getProject().getId(), PersistenceUtils
				.createSingleItemList(new Integer(Integer.MAX_VALUE)));

		projectNotifications = (List) scmChangeSetDao.findScmChangeSetNotifications(
				PersistenceUtils.createSingleItemList(changeSet.getProject()), PersistenceUtils.createSingleItemList(user), null).get(project.getId());
		assertNull(projectNotifications);

		scmNotification = new ScmChangeSetNotificationDto();
		scmNotification.setProject(changeSet.getProject());
		scmNotification.setUser(user);
		scmChangeSetDao.setNotificationConfig(PersistenceUtils.createSingleItemList(scmNotification));

		// With a null keep list the call still removes the user's row, as the null result below
		// shows.
		scmChangeSetDao.deleteNotificationConfigByProjectIdAndUsersNotIn(changeSet.getProject().getId(), null);

		projectNotifications = (List) scmChangeSetDao.findScmChangeSetNotifications(
				PersistenceUtils.createSingleItemList(changeSet.getProject()), PersistenceUtils.createSingleItemList(user), null).get(project.getId());
		assertNull(projectNotifications);

		// Removes the change sets of the project so later tests do not see the one created here.
		scmChangeSetDao.deleteByProjectId(project.getId());
	}

	/**
	 * An SCM change set row stored for the Project Admin role id reaches the user as a subscribed
	 * write setting that the user cannot edit, with no read setting.
	 */
	public void testRoleBasedScmChangeSetSubscription() {
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		ProjectDto project = findPopulatedProject();
		UserDto user = findPopulatedUser();
		Integer entityType = new Integer(7);

		changeSet.setProject(project);
		changeSet.setSubmitter(user);
		changeSet.setTrackerItems(Collections.EMPTY_SET);
		scmChangeSetDao.create(changeSet);

		ScmChangeSetNotificationDto scmNotification = new ScmChangeSetNotificationDto();
		scmNotification.setProject(changeSet.getProject());
		// The role is stored by its id here, while the artifact and tracker rows above take the
		// role object.
		scmNotification.setRoleId(projAdmin.getId());
		scmChangeSetDao.setNotificationConfig(PersistenceUtils.createSingleItemList(scmNotification));

		SubscriptionDto subscription = subscriptionManager.findSubscriptionByUserAndEntity(user, entityType, project);
		assertNotNull("ScmChangeSetNotificationDto not found", subscription);
		assertNull("ScmChangeSetNotificationDto read should be null", subscription.getReadEventSetting());
		assertNotNull("ScmChangeSetNotificationDto write setting should not be null", subscription.getWriteEventSetting());
		assertTrue("Wrong ScmChangeSetNotificationDto write subscription", subscription.getWriteEventSetting().isSubscribed());
		assertFalse("Role based ScmChangeSetNotificationDto should not be editable", subscription.getWriteEventSetting().isEditable());

		// After the role row is deleted, the role-filtered query for the project returns either no
		// entry or an empty list; the project's change sets are removed afterwards.
		scmChangeSetDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(scmNotification));
		List<ScmChangeSetNotificationDto> projectNotifications = (List) scmChangeSetDao.findScmChangeSetNotifications(
				PersistenceUtils.createSingleItemList(changeSet.getProject()), null, PersistenceUtils.createSingleItemList(projAdmin)).get(project.getId());
		assertTrue("Deleting SCM notifications failed", projectNotifications == null || projectNotifications.isEmpty());

		scmChangeSetDao.deleteByProjectId(project.getId());
	}
}
