package com.oblavel.codebeamer.controller.agile.fieldhandlers;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract base class for handling a given Tracker Item field
 * 
 */
public abstract class FieldHandler {

	/**
	 * Update the corresponding field with the provided value and save the changes to the database.
	 */
	public abstract void updateFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto issue, Integer value) throws Exception;
	
	/**
	 * Return the corresponding field data of an Issue
	 */
	public abstract List<?extends NamedDto> getFieldValue(UserDto user, TrackerItemDto issue);

	/**
	 * Return the set of options for the given field
	 */
	public abstract Set<NamedDto> getFieldOptions(HttpServletRequest request, UserDto user, TrackerDto tracker);

	/**
	 * Return the set of options for the given field of the tracker
	 */
	public static Set<NamedDto> getFieldOptions(HttpServletRequest request, UserDto user, TrackerDto tracker, Integer fieldId) {
		// Shared option builder for choice fields: the sorted choice options, with an "unset"
		// entry at index 0 when the field is not required.
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		List<NamedDto> options = new ArrayList<NamedDto>(resolver.getFieldChoiceOptions(tracker, fieldId).values());
		// Sorting uses NamedDto's natural ordering and happens before the "unset" entry is
		// inserted, so that entry stays first.
		Collections.sort(options);

		// Requiredness is read from the tracker's default status layout (null status), not from
		// any particular item's layout.
		TrackerLayoutLabelDto field = resolver.getStatusLayout(tracker.getId(), null).getField(fieldId);
		if (field != null) {
			Boolean required = field.getRequired();
			// A null required flag counts as optional, so the "unset" option is offered.
			if (required == null || !required.booleanValue()) {
				SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

				TrackerStatusOptionDto unset = new TrackerStatusOptionDto();
				// Id -1 is the "unset" value offered to callers; it is passed back to
				// updateFieldValue as the chosen value.
				unset.setId(-1);
				unset.setTracker(tracker);
				unset.setName(messageResolver.getMessage("tracker.transition.unset.status"));
				options.add(0, unset);
			}
		}

		// LinkedHashSet keeps the sorted order built above.
		LinkedHashSet<NamedDto> result = new LinkedHashSet<NamedDto>(options);
		return result;
	}
}
