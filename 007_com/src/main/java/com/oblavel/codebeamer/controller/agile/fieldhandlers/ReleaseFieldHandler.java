/*
 * Reads and writes an item's versions, which are other tracker items. An update looks up the item
 * with the given id and stores it as the only version, replacing any earlier ones, then saves.
 * getFieldValue returns the versions list unchanged, and no options are offered.
 */
package com.oblavel.codebeamer.controller.agile.fieldhandlers;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * FieldHandler for Version field
 *
 */
public class ReleaseFieldHandler extends FieldHandler {

	@Override
	public void updateFieldValue(HttpServletRequest request, UserDto user, TrackerItemDto subject, Integer value) throws Exception {
		TrackerItemDto release = TrackerItemManager.getInstance().findById(user, value);
		subject.setVersions(Collections.singletonList(release));
		TrackerItemManager.getInstance().update(user, subject, new ActionData(request));
	}

	@Override
	public List<?extends NamedDto> getFieldValue(UserDto user, TrackerItemDto subject) {
		return subject.getVersions();
	}

	@Override
	public Set<NamedDto> getFieldOptions(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		// An empty set gives callers nothing to list as choices for this field.
		return Collections.emptySet();
	}
}
