/*
 * Works out which fields changed between two versions of a tracker item and records each change as
 * a history entry. The compare method walks the given fields and uses doCompare to skip fields
 * that are never tracked. It reads each remaining field's value from both items and checks them
 * with DtoComparator.CaseSensitive. For each difference it renders the old and new values with
 * toString, which may call collectionToString and getDescriptionFormat.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Compare two instances of TrackerItemDto. This component can generate TrackerItemHistoryEntryDto entries for a modified TrackerItemDto
 */
public class TrackerItemPropertyComparator {

	/**
	 * Returns false for a null field, a null ID, any listed ID and any pseudo field. Every other
	 * field is compared.
	 */
	public static boolean doCompare(TrackerLayoutLabelDto field) {
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 0:  // id
				case 4:  // submittedAt
				case 6:  // submitter
				case 12: // spentEstimatedHours
				case 29: // assignedAt
				case 72: // project
				case 73: // tracker.keyName
				case 74: // modifiedAt
				case 75: // modifier
				case 77: // dependency
				case 78: // referers
				case 79: // children
				case 81: // closedAt
				case 82: // template
				case 87: // version
					return false;
			}
			return !TrackerLayoutLabelDto.pseudoFields.contains(field.getId());
		}
		return false;
	}

	/**
	 * Only IDs 6 and 75 return true. For these, toString renders a UserDto as its bare ID instead
	 * of its interwiki link.
	 */
	public static boolean isToStringOnlyId(TrackerLayoutLabelDto field) {
		if (field != null && field.getId() != null) {
			switch (field.getId()) {
				case 6:  // submitter
				case 75: // modifier
					return true;
			}
		}
		return false;
	}

	/**
	 * The match ignores case, so "h" gives "Html". A null code or any unknown code gives "Plain".
	 */
	public static String getDescriptionFormat(String code) {
		if (code != null) {
			if (code.equalsIgnoreCase("H")) {
				return "Html";
			} else if (code.equalsIgnoreCase("W")) {
				return "Wiki";
			}
		}
		return "Plain";
	}

	/**
	 * Renders each element with toString and joins the results with ';'. Empty and null renderings
	 * are skipped, so ["a", "", "b"] gives "a;b" with no doubled separator. A null or empty
	 * collection gives "".
	 */
	private static String collectionToString(TrackerLayoutLabelDto field, Collection<?> collection) {
		if (collection != null && collection.size() > 0) {
			final StringBuilder buf = new StringBuilder(collection.size() * 16);
			for (Object elem: collection) {
				final String value = toString(field, elem);
				if (value != null && value.length() != 0) {
					if (buf.length() != 0) {
						buf.append(';');
					}
					buf.append(value);
				}
			}
			return buf.toString();
		}
		return "";
	}

	/**
	 * The order of the branches matters. UserDto is checked before ReferableDto and
	 * IdentifiableDto, so the fields chosen by isToStringOnlyId get a bare ID. Sets are checked
	 * before the general Collection branch, so an EnumSet, or any Set on field 85, is encoded by
	 * EnumSetHandler. A null value returns null.
	 */
	public static String toString(TrackerLayoutLabelDto field, Object value) {
		String string = null;
		if (value != null) {
			// 84: descriptionFormat, 85: flags
			if (field != null && field.getId() != null && field.getId().intValue() == 84) {
				string = getDescriptionFormat(value.toString());
			} else if (value instanceof TrackerChoiceOptionDto) {
				final TrackerChoiceOptionDto choiceOption = (TrackerChoiceOptionDto)value;
				string = StringUtils.defaultString(choiceOption.getName());
			} else if (value instanceof UserDto && isToStringOnlyId(field)) {
				Integer id = ((UserDto)value).getId();
				string = (id == null) ? "" : id.toString();
			} else if (value instanceof ReferableDto) {
				string = ((ReferableDto)value).getInterwikiLink();
			} else if (value instanceof IdentifiableDto) {
				Integer id = ((IdentifiableDto)value).getId();
				string = (id == null) ? "" : id.toString();
			} else if (value instanceof EnumSet ||
					(value instanceof Set && field != null && field.getId() != null && field.getId().intValue() == 85)) {
				string = EnumSetHandler.encode((Set<?>)value, false);
			} else if (value instanceof Collection) {
				string = collectionToString(field, (Collection<?>)value);
			} else if (value instanceof Date) {
				string = TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date)value);
			} else {
				string = value.toString();
			}
		}
		return string;
	}

	/**
	 * Returns the shared empty list when nothing differs, or when both arguments are the same
	 * instance. The ArrayList is created only when the first difference is found.
	 */
	public static List<TrackerItemHistoryEntryDto> compare(Collection<TrackerLayoutLabelDto> fields, TrackerItemDto newItem, TrackerItemDto oldItem) {
		List<TrackerItemHistoryEntryDto> diffs = Collections.emptyList();
		if (fields != null && !fields.isEmpty() && newItem != null && oldItem != null && newItem != oldItem) {
			for (TrackerLayoutLabelDto field : fields) {
				if (doCompare(field)) {
					final Object newValue = field.getValue(newItem);
					final Object oldValue = field.getValue(oldItem);
					if (DtoComparator.CaseSensitive.compare(newValue, oldValue, true) != 0) {
						// The entry belongs to oldItem with the version after it, so
						// oldItem.getVersion() must be non-null. Values that are blank after
						// rendering are stored as null.
						final TrackerItemHistoryEntryDto diff = new TrackerItemHistoryEntryDto(
								oldItem, oldItem.getVersion().intValue() + 1, field,
								StringUtils.trimToNull(toString(field, oldValue)),
								StringUtils.trimToNull(toString(field, newValue)));
						if (diffs.isEmpty()) {
							diffs = new ArrayList<TrackerItemHistoryEntryDto>();
						}
						diffs.add(diff);
					}
				}
			}
		}
		return diffs;
	}
}
