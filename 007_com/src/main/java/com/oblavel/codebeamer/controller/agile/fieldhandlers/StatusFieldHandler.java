/*
 * Handles an item's status as a choice field of its tracker. Options are the tracker's status
 * choices, sorted by their natural order and kept in that order in a LinkedHashSet. An update
 * resolves the given id to a choice option and sets it as the status before saving. The current
 * value is always a one-element list.
 */
package com.oblavel.codebeamer.controller.agile.fieldhandlers;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

/**
 * FieldHandler for field Status
 * 
 */
public class StatusFieldHandler extends FieldHandler {

	@Override
	public void updateFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto issue, Integer value) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// The chosen id is resolved among the tracker's choice options for field 7 and then set
		// directly through setStatus, not through a layout label.
		TrackerChoiceOptionDto newStatus = resolver.getFieldChoiceOption(issue.getTracker(), 7, value);
		issue.setStatus(newStatus);
		TrackerItemManager.getInstance().update(user, issue, new ActionData(request));
	}

	@Override
	public Set<NamedDto> getFieldOptions(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		List<NamedDto> options = new ArrayList<NamedDto>(
				resolver.getFieldChoiceOptions(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID).values());
		// Sorting before the copy into the LinkedHashSet fixes the order callers see; unlike the
		// static FieldHandler.getFieldOptions, no unset entry is added.
		Collections.sort(options); 
		return new LinkedHashSet<NamedDto>(options);
	}

	@Override
	public List<?extends NamedDto> getFieldValue(UserDto user, TrackerItemDto issue) {
		// A null status still yields a one-element list holding null, not null itself.
		return Collections.singletonList(issue.getStatus());
	}
}
