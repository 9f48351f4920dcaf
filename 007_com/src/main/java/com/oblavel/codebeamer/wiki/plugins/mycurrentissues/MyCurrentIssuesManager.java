package com.oblavel.codebeamer.wiki.plugins.mycurrentissues;

import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The user's open items (assigned to, supervised or submitted by the user; or only the assigned ones) of the
 * command's projects and trackers (all, if none are given).
 */
@Component
public class MyCurrentIssuesManager implements IMyCurrentIssuesManager {

	@Autowired
	private TrackerItemDao trackerItemDao;

	/**
	 * Finds the open items where the user is in one of the member fields. The command's project
	 * and tracker ids narrow the search.
	 */
	@Override
	public List<TrackerItemDto> findIssues(UserDto user, MyCurrentIssuesCommand command) {
		// An empty id list is passed as null, the same as no list, so giving no trackers searches
		// every tracker.
		Collection<?> trackers = command.getTrackerId() != null && !command.getTrackerId().isEmpty() ? command.getTrackerId() : null;
		// the member fields that make an item the user's; open items only (closed and deleted ones excluded)
		List<Integer> fields = command.isOnlyIssuesAssignedToMe() ? Collections.singletonList(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID)
				: Arrays.asList(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID, TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID);
		// The same rule applies to projects: none given means no project limit.
		Collection<?> projects = command.getProjectId() != null && !command.getProjectId().isEmpty() ? command.getProjectId() : null;
		return trackerItemDao.findByUser(user, fields, user, false, projects, trackers, null,
				EnumSet.of(TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Deleted), null, 0);
	}
}
