/*
 * Reads, lists and writes the assignees of a tracker item as NamedDto values. The option list
 * starts with an entry of id -1, named by the request's message resolver, followed by the
 * project's users. updateFieldValue treats that same -1 as clearing all assignees, and stores any
 * other id, looked up as a user, as the single assignee before saving the item.
 */
package com.oblavel.codebeamer.controller.agile.fieldhandlers;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * FieldHandler for field Assigned To
 *
 */
public class AssignedToFieldHandler extends FieldHandler {
	public AssignedToFieldHandler() {
		super();
	}

	@Override
	public void updateFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto subject, Integer value) throws Exception {
		// -1 matches the unassigned option built in getFieldOptions, so choosing it empties the
		// list instead of looking up a user.
		if (value == -1) {
			subject.setAssignedTo(Collections.emptyList());
			TrackerItemManager.getInstance().update(user, subject, new ActionData(request));
		}
		else {
			UserDto newAssignee = UserManager.getInstance().findById(user, value);
			// An id that resolves to no user leaves the item unchanged, and the update call is
			// skipped.
			if (newAssignee != null) {
				subject.setAssignedTo(Collections.singletonList(newAssignee));
				TrackerItemManager.getInstance().update(user, subject, new ActionData(request));
			}
		}
	}

	@Override
	public Set<NamedDto> getFieldOptions(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		// A LinkedHashSet keeps the unassigned entry first, followed by the users in the order
		// findByProject returns them.
		Set<NamedDto> users = new LinkedHashSet<NamedDto>();

		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

		NamedDto unassigned = new NamedDto(-1, messageResolver.getMessage("issue.assignedTo.none"));
		users.add(unassigned);

		users.addAll(UserManager.getInstance().findByProject(user, tracker.getProject().getId(), false));

		return users;
	}

	@Override
	public List<?extends NamedDto> getFieldValue(UserDto user, TrackerItemDto subject) {
		List<?extends NamedDto> assignees = subject.getAssignedTo();
		// Null and an empty list both come back as null, so callers see one form for "no
		// assignee".
		if (assignees == null || assignees.size() == 0) {
			return null;
		}
		return assignees;
	}
}
