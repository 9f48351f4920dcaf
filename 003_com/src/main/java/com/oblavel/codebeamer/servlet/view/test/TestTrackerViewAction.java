/*
 * Lets tests call the tracker view action's load and save steps without a user or locale. Each
 * overload passes a fixed user, set up with a date-time pattern, and the JVM default locale to the
 * matching superclass method.
 */
package com.oblavel.codebeamer.servlet.view.test;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.view.TrackerViewAction;
import com.oblavel.codebeamer.servlet.view.TrackerViewForm;

import java.util.Locale;

class TestTrackerViewAction extends TrackerViewAction {
	
	private UserDto user = new UserDto();
	private Locale locale = Locale.getDefault();
	
	public TestTrackerViewAction() {
		user.setDateTimeFormatPattern("yyyy-MM-dd HH:mm");
	}

	protected void loadTrackerViewToForm(TrackerViewForm form, TrackerLayoutDto trackerLayout, TrackerViewDto view) {
		super.loadTrackerViewToForm(user, locale, form, trackerLayout, view);
	}

	protected void saveCriteraToDto(TrackerViewForm form, TrackerViewDto view, TrackerLayoutDto layout) {
		// The superclass takes the layout before the view, so the arguments are reordered here.
		super.saveCriteraToDto(user, locale, form, layout, view);
	}

}
