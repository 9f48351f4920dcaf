/*
 * Drives the archiver listener directly with an update event in which a user goes from status
 * "inactivation" to activated. It then searches the archive tracker for an item owned by the
 * configured submitter whose name holds the user's company and name, and whose description holds a
 * user profile wiki marker.
 */
package com.oblavel.codebeamer.event.test;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.impl.UserRegistrationArchiverListener;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserRegistrationArchiverListenerTests extends AbstractPrepopulatedDataTests {

	public void testRegistration() {
		UserDto submitter = findPopulatedUser();
		TrackerDto archiveTracker = findPopulatedTracker();
		
		UserRegistrationArchiverListener listener = new UserRegistrationArchiverListener();

		listener.setProperty("submitter-id", " " + submitter.getId());
		// The ids are padded with spaces, and the populated tracker id sits between two other
		// numbers, so the test passes a comma-separated list, not a single clean id.
		listener.setProperty("archive-tracker-ids", "123456, " + archiveTracker.getId() + ",  234 ");
		listener.setProperty("remove-submitter-notification", Boolean.TRUE.toString());

		UserDto oldUser = TestObjectFactory.createUser();
		oldUser.setStatus("inactivation");
		
		// The clone keeps the old status and only sets activated, so the event carries the new
		// state and the prior state as two separate objects.
		UserDto user = (UserDto) oldUser.clone();
		user.setActivated(true);
		
		BaseEvent event = new BaseEvent(false /*synchronous*/, 0 /* priority */, user, oldUser, findPopulatedUser(), "203.0.113.222");
		
		listener.identifiableUpdated(event);

		@SuppressWarnings("unchecked")
		List<TrackerItemDto> trackerItems = trackerItemManager.findByOwnerAndOtherUser(submitter, submitter, PersistenceUtils.createSingleItemList(archiveTracker.getId()));
		assertFalse(trackerItems.isEmpty());
		
		TrackerItemDto archiveTrackerItem = null;
		for (TrackerItemDto trackerItem : trackerItems) {
			// The item is identified by its name only; the first item whose name contains both the
			// company and the user name is taken.
			if (StringUtils.contains(trackerItem.getName(), user.getCompany()) && StringUtils.contains(trackerItem.getName(), user.getName())) {
				archiveTrackerItem = trackerItem;
				break;
			}
		}
		
		assertNotNull("Archive tracker item was not found", archiveTrackerItem);
		
		assertTrue(StringUtils.contains(archiveTrackerItem.getDescription(), "[{UserProfile id='"));
	}

}
