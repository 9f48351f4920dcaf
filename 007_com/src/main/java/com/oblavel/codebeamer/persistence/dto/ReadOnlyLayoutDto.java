/*
 * Builds read-only tracker layouts. Except for the template constructor, the constructors wrap the
 * field list, the field map and the per-status defaults map as unmodifiable before handing them to
 * the superclass, and the tracker, field and defaults setters throw UnsupportedOperationException.
 * getUnmodifiable filters the defaults and wraps each kept label in a ReadOnlyLayoutLabelDto
 * unless it already implements ReadOnlyDto. clone gives back an editable copy as a plain
 * TrackerLayoutDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * An immutable wrapper for {@link TrackerLayoutDto}.
 * 
 */
public class ReadOnlyLayoutDto extends TrackerLayoutDto implements ReadOnlyDto {

	public ReadOnlyLayoutDto(TrackerDto tracker, List<TrackerLayoutLabelDto> fields, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		// Derives the field map from the same list with buildFieldMap, then delegates to the
		// four-argument constructor.
		this(tracker, fields, buildFieldMap(fields), defaultsPerStatusAndField);
	}

	public ReadOnlyLayoutDto(TrackerDto tracker, List<TrackerLayoutLabelDto> fields, Map<Integer, TrackerLayoutLabelDto> fldmap, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		// unmodifiableList and unmodifiableMap are views, not copies, so later changes to the
		// caller's list or map still show through. A null list or map makes them throw
		// NullPointerException.
		super(tracker, Collections.unmodifiableList(fields), Collections.unmodifiableMap(fldmap), getUnmodifiable(defaultsPerStatusAndField));
	}

	/**
	 * Passes the template's collections through without wrapping them again, relying on the
	 * template's own constructor to have made them unmodifiable.
	 */
	public ReadOnlyLayoutDto(TrackerDto tracker, ReadOnlyLayoutDto template) {
		super(tracker, template.getFields(), template.getMapTable(), template.getDefaultsPerStatusAndField());
	}

	public ReadOnlyLayoutDto(TrackerLayoutDto layout) {
		// A null layout gives a null tracker, an empty field list and null defaults, which
		// getUnmodifiable returns as null.
		this(layout != null ? layout.getTracker() : null, 
			 layout != null ? layout.getFields() : Collections.EMPTY_LIST, 
			 layout != null ? layout.getDefaultsPerStatusAndField() : null);
	}

	/**
	 * The copy is a plain TrackerLayoutDto, so the throwing setter overrides below don't apply to
	 * it.
	 */
	@Override
	public TrackerLayoutDto clone() {
		TrackerLayoutDto copy = new TrackerLayoutDto(super.clone());
		return copy;
	}

	@Override
	public void setTracker(final TrackerDto tracker) {
		throw new UnsupportedOperationException("ReadOnlyLayoutDto.setTracker() not allowed");
	}

	@Override
	public void setFields(final List<TrackerLayoutLabelDto> fields) {
		throw new UnsupportedOperationException("ReadOnlyLayoutDto.setFields() not allowed");
	}

	@Override
	public void setDefaultsPerStatusAndField(Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		throw new UnsupportedOperationException("ReadOnlyLayoutDto.setDefaultsPerStatusAndField() not allowed");
	}

	/**
	 * Returns an unmodifiable version of the specified defaults map.
	 */
	public static final Map<Integer, Map<Integer, TrackerLayoutLabelDto>> getUnmodifiable(final Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> unmodifiableDefaultsPerStatusAndField = null;
		
		// Null input stays null and an empty map becomes EMPTY_MAP; only non-empty input is
		// rebuilt.
		if (defaultsPerStatusAndField != null && !defaultsPerStatusAndField.isEmpty()) {
			unmodifiableDefaultsPerStatusAndField = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(defaultsPerStatusAndField.size());

			for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status : defaultsPerStatusAndField.entrySet()) {
				final Map<Integer, TrackerLayoutLabelDto> dfltsPerField = status.getValue();

				if (dfltsPerField != null && !dfltsPerField.isEmpty()) {
					final Map<Integer, TrackerLayoutLabelDto> unmodifiableDfltsPerField = new HashMap<Integer, TrackerLayoutLabelDto>(dfltsPerField.size());

					for (Map.Entry<Integer, TrackerLayoutLabelDto> dflt : dfltsPerField.entrySet()) {
						final TrackerLayoutLabelDto dfltValue = dflt.getValue();

						// A label is kept only if it carries something. One with a blank default
						// value, a blank filter, flags 0, and null required and access permissions
						// is dropped, while the same label with flags 2 is kept.
						if (dfltValue != null && 
							(StringUtils.isNotBlank(dfltValue.getDefaultValue()) ||
							 StringUtils.isNotBlank(dfltValue.getFilter()) ||
							 (dfltValue.getFlags() != null && dfltValue.getFlags().intValue() > 0) ||
							 dfltValue.getRequired() != null ||
							 dfltValue.getAccessPermissions() != null) ) {

							unmodifiableDfltsPerField.put(dflt.getKey(), dfltValue instanceof ReadOnlyDto ? dfltValue : new ReadOnlyLayoutLabelDto(dfltValue));
						}
					}

					// Statuses left with no kept labels are omitted, so if every status empties
					// out the result is EMPTY_MAP rather than an empty HashMap.
					if (unmodifiableDfltsPerField.size() > 0) {
						unmodifiableDefaultsPerStatusAndField.put(status.getKey(), Collections.unmodifiableMap(unmodifiableDfltsPerField));
					}
				}
			}

			return unmodifiableDefaultsPerStatusAndField.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(unmodifiableDefaultsPerStatusAndField);
		}

		return defaultsPerStatusAndField != null ? Collections.EMPTY_MAP : null;
	}
}
