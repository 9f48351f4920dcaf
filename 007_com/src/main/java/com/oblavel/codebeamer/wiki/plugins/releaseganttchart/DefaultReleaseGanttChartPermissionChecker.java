package com.oblavel.codebeamer.wiki.plugins.releaseganttchart;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides the default permission checks for a release on the Gantt chart.
 * 
 */
@Component
public class DefaultReleaseGanttChartPermissionChecker implements ReleaseGanttChartPermissionChecker {

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Override
	public boolean isEditAllowed(UserDto user, TrackerItemDto release) {
		boolean result = false;

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		int access = resolver.getUserItemAccess(user, release);
		TrackerLayoutDto itemLayout = resolver.getItemLayout(release);
		// 2: keep only the fields the user can write
		TrackerLayoutDto writableItemLayout = resolver.filterFields(itemLayout, release, 2); 
				
		if (((!user.equals(release.getSubmitter()) && TrackerPermission.issue_edit_not_own.check(access)) || (user.equals(release.getSubmitter()) && (TrackerPermission.issue_edit.check(access)))) &&  // the user has edit permission
				writableItemLayout.getFieldByName("startDate") != null && writableItemLayout.getFieldByName("endDate") != null) {  // user has edit permission for the both start and end date fields
					result = true;
		}

		// Checked last, so a lock held by another user denies edit even when all permissions are
		// granted.
		if (trackerItemManager.isLockedByAnotherUser(user, release.getId())) {
			result = false;
		}
		
		return result;
	}

}
