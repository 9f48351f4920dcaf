package com.oblavel.codebeamer.ui.view.shared;

import com.oblavel.codebeamer.manager.TestRunManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerItemActionMenuHelper {

	private final TrackerItemManager trackerItemManager;

	private final TestRunManager testRunManager;

	@Autowired
	public TrackerItemActionMenuHelper(TrackerItemManager trackerItemManager, TestRunManager testRunManager) {
		this.trackerItemManager = trackerItemManager;
		this.testRunManager = testRunManager;
	}

	/**
	 * Whether the tracker item is edit-able by the user.
	 *
	 * @param request a HTTP request
	 * @param user a user
	 * @param item a tracker-item
	 *
	 * @return whether the tracker item is edit-able by the user
	 */
	public boolean isTrackerItemEditable(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		boolean result = false;

		// A null item is not editable, and no manager is consulted for it.
		if (item == null) {
			return result;
		}

		// The lock check runs first. The edit and test-run permission checks are only evaluated
		// when the item is unlocked and not a pull request.
		boolean isLocked = trackerItemManager.isLockedByAnotherUser(user, item.getId());

		if (!isLocked && isItemNotPullRequest(item) && trackerItemManager.isEditable(request, user, item) &&
											testRunManager.hasPermissionToCreateUpdateTestSetRuns(user, item.getTracker())) {

			result = true;
		}

		return result;
	}

	public boolean isItemNotPullRequest(TrackerItemDto item) {
		// An item without a tracker counts as a pull request here, so it is never editable.
		return item != null && item.getTracker() != null && !item.getTracker().isPullRequest();
	}
}
