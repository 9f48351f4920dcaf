/*
 * Tests tracker item notification settings and tracker subscriptions through trackerDao.
 * testTrackerItemNotifications starts from the default submitter entry, adds a role entry,
 * switches it off and expects it to be gone, then subscribes the submitter to the tracker by
 * saving an entry whose item id is null and finds that tracker by project.
 * testFindItemNotificationConfig saves a user entry and reloads with the second argument false.
 * One helper picks an entry by user or by role; the other puts a persisted item into the bug
 * tracker.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NotificationsTests extends AbstractProjectTrackerPersistenceTests {

    public void testTrackerItemNotifications() {
        // create tracker item
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
        prepareDummyTrackerItem(item);

        // there is 1 default notification entry for the submitter who has "Notified" = true
        List<TrackerNotificationDto> notifications = trackerDao.findItemNotificationConfig(item);
        assertEquals(1, notifications.size());

        // The tracker's creator is also the item's submitter (set by prepareDummyTrackerItem), so
        // this finds the default entry; a null result would throw NullPointerException on the next
        // line.
        TrackerNotificationDto config = findTrackerNotifications(notifications, item.getTracker().getCreatedBy(), null);
        assertTrue(config.getNotified().booleanValue());

        // keep notification for the submitter
        notifications.clear();
        // The list sent to setNotificationConfig keeps the submitter entry and adds the role
        // entry, and reading back then gives two entries.
        notifications.add(config);

        // add notification for the customer role
        config = new TrackerNotificationDto();
        config.setTrackerItem(item);
        config.setRole(getProjectCustomerRole());
        config.setNotified(Boolean.TRUE);

        notifications.add(config);
        trackerDao.setNotificationConfig(notifications);

        notifications = trackerDao.findItemNotificationConfig(item);
        assertEquals(2, notifications.size());

        // assert the customer role has notification: Notified should be equal TRUE
        TrackerNotificationDto submitterNotification = findTrackerNotifications(notifications, item.getSubmitter(), null);
        assertTrue(submitterNotification.getNotified().booleanValue());
        config = findTrackerNotifications(notifications, null, getProjectCustomerRole());
        assertNotNull(config);
        assertEquals(Boolean.TRUE, config.getNotified());

        // remove customer role subscription
        config = findTrackerNotifications(notifications, null, getProjectCustomerRole());
        // Saving the role entry with Notified false leaves only the submitter's entry on reload,
        // so a false entry is not read back.
        config.setNotified(Boolean.FALSE);
        trackerDao.setNotificationConfig(notifications);
        notifications = trackerDao.findItemNotificationConfig(item);
        assertEquals(1, notifications.size());

        // assert the submitter has notification
        submitterNotification = findTrackerNotifications(notifications, item.getSubmitter(), null);
        assertTrue(submitterNotification.getNotified().booleanValue());

        // test tracker subscription by user
        List<TrackerNotificationDto> notifications2 = new ArrayList<TrackerNotificationDto>();
        TrackerNotificationDto config2 = new TrackerNotificationDto();
        notifications2.add(config2);

        // subscribe dummy tracker
        item.setId(null);
        config2.setTrackerItem(item);
        config2.setUser(item.getSubmitter());
        config2.setNotified(Boolean.TRUE);

        // no user subscription at this tracker
        List<TrackerDto> foundTrackers = trackerDao.findSubscribedTrackersByUserId(null, item.getSubmitter().getId(),
                null);
        assertEquals(0, foundTrackers.size());

        // subscribe tracker
        // here is the subscription
        trackerDao.setNotificationConfig(notifications2);

        // now find it
        List<ProjectDto> projects = PersistenceUtils.createSingleItemList(item.getTracker().getProject());
        foundTrackers = trackerDao.findSubscribedTrackersByUserId(null, item.getSubmitter().getId(), projects);
        assertEquals(1, foundTrackers.size());
        TrackerDto foundTracker = foundTrackers.get(0);
        assertEquals(item.getTracker().getId(), foundTracker.getId());

        // with a non-existing project id => find returns nothing
        List<Integer> invalidProjects = PersistenceUtils.createSingleItemList(Integer.MAX_VALUE);
        foundTrackers = trackerDao.findSubscribedTrackersByUserId(null, item.getSubmitter().getId(), invalidProjects);
        assertEquals(0, foundTrackers.size());
    }

    public void testFindItemNotificationConfig() {
        // The user is the tracker's creator, who prepareDummyTrackerItem also makes the submitter,
        // so the added entry is for the same user as the default one and the reload holds exactly
        // one entry.
        UserDto user = getBugTracker().getCreatedBy();
        TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
        prepareDummyTrackerItem(trackerItem);

        //already there is one notific.: the "submitter" with Notified=true
        // add notification for a user
        TrackerNotificationDto notif = new TrackerNotificationDto();
        notif.setNotified(Boolean.TRUE);
        notif.setRole(null);
        notif.setUser(user);
        notif.setTrackerItem(trackerItem);

        List notifications = new LinkedList();
        notifications.add(notif);
        trackerDao.setNotificationConfig(notifications);

        List<TrackerNotificationDto> reloaded = trackerDao.findItemNotificationConfig(trackerItem, false);
        assertEquals(1, reloaded.size());
        TrackerNotificationDto notifReloaded = (TrackerNotificationDto) reloaded.get(0);
        assertEquals(trackerItem.getId(), notifReloaded.getTrackerItem().getId());
        assertEquals(user, notifReloaded.getUser());
        assertEquals(Boolean.TRUE, notifReloaded.getNotified());
        assertNull(notifReloaded.getRole());
    }

    /**
     * Compares with IdentifiableDto.equals and returns the first entry matching the role or the
     * user; giving both fails the test, and giving neither or finding no match returns null.
     */
    private TrackerNotificationDto findTrackerNotifications(List<TrackerNotificationDto> notifications, UserDto user,
            RoleDto role) {
        if (user != null && role != null) {
            fail("Only user or role should be defined");
        }

        for (TrackerNotificationDto notification : notifications) {
            if (role != null && IdentifiableDto.equals(role, notification.getRole())) {
                return notification;
            } else if (user != null && IdentifiableDto.equals(user, notification.getUser())) {
                return notification;
            }
        }

        return null;
    }

    /**
     * Places the item in the shared bug tracker with the tracker's creator as submitter, persists
     * it and adds it to garbage.
     */
    private void prepareDummyTrackerItem(TrackerItemDto item) {
        item.setTracker(getBugTracker());
        item.setSubmitter(getBugTracker().getCreatedBy());
        trackerItemDao.create(item);
        garbage.add(item);
    }
}
