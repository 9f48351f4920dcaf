package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Initializes new {@link TrackerItemDto} objects based on the context (new sub-items, cloned items, new items).
 *
 */
public interface TrackerItemInitializer {

	/**
	 * Initialize a new or cloned tracker item object {@code item}.
	 * @param user user who initiates this operation
	 * @param item new item
	 * @param fields new values for the new item
	 * @param extraFields extra fields to retrieve from {@code sample}
	 * @param sample item, from where extra field values could be taken
	 */
	public void initialize(UserDto user, TrackerItemDto item, List<TrackerLayoutLabelDto> fields, List<TrackerLayoutLabelDto> extraFields, TrackerItemDto sample);
}
