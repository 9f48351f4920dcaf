package com.oblavel.codebeamer.event.impl.sample;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.impl.DefaultTrackerItemListener;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

/**
 * Sets assignedTo field to accountId.
 *
 * How to setup:
 * 1. Create listener in admin top level
 * 2. Create custom settings like shown below:
 * <pre>
 *    listener-class=com.oblavel.codebeamer.event.impl.sample.AssignAccountToNewTrackerItemListener
 *    accountId=100700
 * </pre>
 */
public class AssignAccountToNewTrackerItemListener extends DefaultTrackerItemListener {

	/**
	 * @see com.oblavel.codebeamer.event.TrackerItemListener#identifiableCreated(com.oblavel.codebeamer.event.BaseEvent)
	 */
	@Override
	public void identifiableCreated(BaseEvent event) {
		// Acts only on the pre-event, so the assignee and the name suffix are set while the item
		// is still being created.
		if (!event.isPreEvent()) {
			return;
		}

		TrackerItemDto trackerItem = (TrackerItemDto) event.getSource();

		String accountId = this.getProperty("accountId");

		// A missing or non-numeric accountId throws NumberFormatException out of this handler. The
		// lookup is made with a null user.
		UserDto account = UserManager.getInstance().findById(null, new Integer(accountId));

		trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(account));
		trackerItem.setName(trackerItem.getName() + " *****");

		super.identifiableCreated(event);
	}
}
