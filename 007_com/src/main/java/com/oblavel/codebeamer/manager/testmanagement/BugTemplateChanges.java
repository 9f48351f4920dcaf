/*
 * Guava function that stamps a bug template with the name, description and optional detected
 * release chosen while editing, changing and returning the passed item itself. The release goes
 * into the layout field labelled "Detected in" as a one-element list; a missing layout, tracker or
 * field only logs and leaves the release unset.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Function;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Saves Bug properties during editing.
 *
 */
public class BugTemplateChanges implements Function<TrackerItemDto, TrackerItemDto>,
		Serializable {
	private static final Logger log = Logger.getLogger(BugTemplateChanges.class);
	
	private final UserDto user;
	private final NamedDto detectedVersion;
	private String name;
	private String description;
	
	public BugTemplateChanges(UserDto user, String name, String description, NamedDto detectedVersion) {
		super();
		this.user = user;
		this.name = name;
		this.description = description;
		this.detectedVersion = detectedVersion;
	}

	@Override
	public TrackerItemDto apply(TrackerItemDto input) {
		// A null input is returned unchanged.
		if (input != null) {
			input.setName(name);
			input.setDescription(description);
			// Name and description are overwritten on every call, even with null values.
			input.setDescriptionFormat("W");
			
			if (detectedVersion != null) {
				try {
					setDetectedVersion(user, input, detectedVersion);
				} catch (Throwable th) {
					log.info("Failed to set detected version to " + detectedVersion, th);
				}
			}
		}
		return input;
	}

	protected static void setDetectedVersion(UserDto user, TrackerItemDto bugTemplate, NamedDto release) throws ParseException {
		final TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
		final TrackerLayoutDto layout = handler.getItemLayout(bugTemplate);
		// Both the layout and the item's tracker are required; if either is missing the method
		// logs and returns without changes.
		if (layout == null || bugTemplate.getTracker() == null) {
			log.info("No Tracker is set for bug-template, can not set 'Detected in' field!");
			return;
		}
		final TrackerLayoutLabelDto detectedVersionField = layout.getFieldByName(DETECTED_IN_FIELD_LABEL);
		if (detectedVersionField == null) {
			log.info("Can not find '" + DETECTED_IN_FIELD_LABEL + "' field in Bug tracker:" + bugTemplate.getTracker());
			return;
		}
		// Only a single release is stored, wrapped in a list for the field setter.
		detectedVersionField.setValue(bugTemplate, Arrays.asList(release));
	}

	@Override
	public String toString() {
		// Reflection output includes every field, the user among them.
		return ReflectionToStringBuilder.toString(this);
	}

	private static final String DETECTED_IN_FIELD_LABEL = "Detected in";

}
