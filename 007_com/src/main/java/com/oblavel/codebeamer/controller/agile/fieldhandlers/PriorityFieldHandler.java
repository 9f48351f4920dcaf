/*
 * Handles an agile tracker item's priority: updateFieldValue turns an integer into a choice option
 * of the item's own tracker, sets it on the item and saves the item, getFieldValue returns the
 * current priority as a one-element list, and getFieldOptions passes the priority label id to the
 * shared FieldHandler helper.
 */
package com.oblavel.codebeamer.controller.agile.fieldhandlers;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * FieldHandler for Priority field.
 *
 */
public class PriorityFieldHandler extends FieldHandler {

	@Override
	public void updateFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto subject, Integer value) throws Exception {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		// The option is looked up in the subject's tracker, so the same integer can give different
		// options on different trackers.
		TrackerChoiceOptionDto priority = resolver.getFieldChoiceOption(subject.getTracker(), 2, value);
		subject.setNamedPriority(priority);
		// Setting the priority only changes the DTO in memory; this update call is what saves it.
		TrackerItemManager.getInstance().update(user, subject, null);
	}

	@Override
	public List<? extends NamedDto> getFieldValue(UserDto user, TrackerItemDto subject) {
		// If the item has no priority, this list still has one element, which is null.
		return Collections.singletonList(subject.getNamedPriority());
	}

	@Override
	public Set<NamedDto> getFieldOptions(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		return FieldHandler.getFieldOptions(request, user, tracker, TrackerItemFieldHandler.PRIORITY_LABEL_ID);
	}
}
