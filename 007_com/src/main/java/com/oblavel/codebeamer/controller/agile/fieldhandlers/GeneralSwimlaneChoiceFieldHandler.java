/*
 * Handles any single choice field by its id through the item's layout. getField finds the field's
 * layout label for the issue, and reading and writing both go through that label's getValue and
 * setValue. Options come from the static FieldHandler.getFieldOptions with this handler's field
 * id.
 */
package com.oblavel.codebeamer.controller.agile.fieldhandlers;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Field handler for single value choice field
 *
 */
public class GeneralSwimlaneChoiceFieldHandler extends FieldHandler {

	/**
	 * Set once per instance; each instance serves only this one field id.
	 */
	private final Integer fieldId;
	public GeneralSwimlaneChoiceFieldHandler() {
		this(Integer.valueOf(2)); //TODO Hard-coded field ID is bad
	}

	public GeneralSwimlaneChoiceFieldHandler(Integer fieldId) {
		super();
		this.fieldId = fieldId;
	}

	@Override
	public void updateFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto issue, Integer value) throws Exception {
		TrackerLayoutLabelDto field = getField(user, issue);
		// If the issue's layout has no such field, nothing is written and no update is saved.
		if (field != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// The integer value is resolved to a choice option of this field in the issue's
			// tracker before it is set through the label.
			TrackerChoiceOptionDto newValue = resolver.getFieldChoiceOption(issue.getTracker(), this.fieldId, value);
			field.setValue(issue, newValue);
			TrackerItemManager.getInstance().update(user, issue, new ActionData(request));
		}
	}

	@Override
	public List<?extends NamedDto> getFieldValue(UserDto user, TrackerItemDto issue) {
		TrackerLayoutLabelDto field = getField(user, issue);
		if (field != null) {
			Object value = field.getValue(issue);
			if (value == null) {
				return null;
			}
			// The label may hold a list or a single option. A list is returned as is, and a single
			// value is wrapped, so callers get either a list or null.
			if (List.class.isInstance(value)) {
				return (List<?extends NamedDto>) field.getValue(issue);	
			}
			return Collections.singletonList((NamedDto) field.getValue(issue));
		}
		return null;
	}

	/**
	 * Resolves the layout from the issue on every call; no label is kept between calls.
	 */
	private TrackerLayoutLabelDto getField(UserDto user, TrackerItemDto issue) {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerLayoutDto layout = resolver.getItemLayout(issue);
		TrackerLayoutLabelDto field = layout.getField(this.fieldId);
		return field;
	}
	
	@Override
	public Set<NamedDto> getFieldOptions(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		return FieldHandler.getFieldOptions(request, user, tracker, this.fieldId);
	}

}
