package com.oblavel.codebeamer.text.excel;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.ChoicesProvider;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.springframework.context.ApplicationContext;

/**
 * This class is used for accessing fields on Tracker Items (issues) by their label
 *
 */
public class FieldAccessor {
	private ChoicesProvider choicesProvider = new ChoicesProvider();
	/**
	 * The user is passed to field lookups; it stays null until setUser is called.
	 */
	private UserDto user;

	public FieldAccessor(ApplicationContext ctx) {
		// The provider is created here rather than injected, so its dependencies are wired from
		// the given context.
		ControllerUtils.autoWire(choicesProvider, ctx);
	}

	public ChoicesProvider getChoicesProvider() {
		return choicesProvider;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	/**
	 * Get a field value by field label: "Subject" or "Status"
	 * @param issue
	 * @param fieldLabel
	 * @return the field value, or null if there is no such field
	 */
	public Object getByLabel(TrackerItemDto issue, String fieldLabel) {

		TrackerLayoutLabelDto field = getFieldByName(issue, fieldLabel);
		if (field == null) {
			return null;
		}

		return field.getValue(issue);
	}

	/**
	 * Get a field - it can be predefined (Subject, Submitted, Status) or a custom field.
	 *
	 * @param issue
	 * @param fieldLabel - a label, as it shows on the tracker (depends on language), so "Hosszabb név"
	 * @return the field, or null if there is no such field
	 */
	public TrackerLayoutLabelDto getFieldByName(TrackerItemDto issue, String fieldLabel) {
		// Labels are matched as shown on the tracker, so the result depends on the user's
		// language.
		TrackerLayoutLabelDto field = choicesProvider.getFieldByName(user, issue, fieldLabel);
		if (field == null) {
			return null;
		}

		return field;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
