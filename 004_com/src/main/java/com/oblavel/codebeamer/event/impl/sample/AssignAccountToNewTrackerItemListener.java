/*
 * Before a tracker item is created, assigns it to the one user whose numeric id is held in the
 * listener's accountId property and appends a marker to its name, then passes the event on to the
 * default handler.
 */
package com.oblavel.codebeamer.event.impl.sample;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.impl.DefaultTrackerItemListener;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

public class AssignAccountToNewTrackerItemListener extends DefaultTrackerItemListener {

	@Override
	public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) {
		// Only the pre-event is handled; the post-event returns at once without reaching the
		// default handler.
		if (!event.isPreEvent()) {
			return;
		}

		TrackerItemDto trackerItem = event.getSource();

		String accountId = getProperty("accountId");
		// The property must parse as an integer, because a missing or non-numeric value makes this
		// constructor throw NumberFormatException.
		UserDto account = UserManager.getInstance().findById(null, new Integer(accountId));
		trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(account));
		trackerItem.setName(trackerItem.getName() + " *****");

		super.trackerItemCreated(event);
	}
}
