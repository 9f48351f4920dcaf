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
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class for checking tracker item property value.
 */
public class TrackerItemPropertyComparator {
	/**
	 * Returns <code>true</code> if the given label should be compared for changes for a tracker round-trip.
	 * @param tlf  - the label to check
	 * @return - <code>true</code> if the label should be checked for changes.
	 */
	public static boolean doCompare(TrackerLayoutLabelDto tlf) {
		// A null label or null ID is never compared; the listed IDs are excluded from round-trip
		// change detection.
		if (tlf != null && tlf.getId() != null) {
			switch (tlf.getId()) {
				case 0:
				case 4:
				case 6:
				case 12:
				case 29:
				case 72:
				case 73:
				case 74:
				case 75:
				case 77:
				case 78:
				case 79:
				case 81:
					return false;
				default:
					return true;
			}
		}
		return false;
	}

	/**
	 * Users in fields 6 and 75 are rendered by numeric ID instead of by link.
	 */
	public static boolean isToStringOnlyId(TrackerLayoutLabelDto label) {
		if (label != null && label.getId() != null) {
			switch (label.getId()) {
				case 6:
				case 75:
					return true;
				default:
					return false;
			}
		}
		return false;
	}

	/**
	 * Returns the object.toString() with all special cases detected:
	 *    - uses the name of choice options,
	 *    - joins collection elements with ';',
	 *    - use ReferableDto.getInterwikiLink() for entities when relevant.
	 *
	 * @param label - the label of the object.
	 * @param obj - the object to get string representation for.
	 *
	 * @return - the string representation, or null if obj is null.
	 */
	public static String toString(TrackerLayoutLabelDto label, Object obj) {
		String string = null;
		if (obj != null) {
			if (obj instanceof TrackerChoiceOptionDto) {
				TrackerChoiceOptionDto opt = (TrackerChoiceOptionDto)obj;
				string = StringUtils.defaultString(opt.getName());
			}
			else if (obj instanceof UserDto && isToStringOnlyId(label)) {
				Integer id = ((UserDto)obj).getId();
				string = (id == null ? "" : id.toString());
			}
			else if (obj instanceof ReferableDto) {
				string = ((ReferableDto)obj).getInterwikiLink();
			} else if (obj instanceof IdentifiableDto) {
				Integer id = ((IdentifiableDto) obj).getId();
				string = (id == null ? "" : id.toString());
			} else if (obj instanceof Collection) {
				string = collectionToString(label, (Collection<?>)obj);
			} else if (obj instanceof Date) {
				// Dates are formatted in GMT, so the result does not depend on the server time
				// zone.
				string = TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date)obj);
			} else {
				string = obj.toString();
			}
		}
		return string;
	}

	/**
	 * Compare two instances of tracker items and generates the difference.
	 *
	 * @param labels - the labels to compare
	 * @param newItem - the new object.
	 * @param oldItem - the old object.
	 *
	 * @return - the list of differences, never null.
	 */
	public static List<TrackerItemHistoryEntryDto> compare(Collection<TrackerLayoutLabelDto> labels, TrackerItemDto newItem, TrackerItemDto oldItem) {
		// The shared immutable empty list is replaced by an ArrayList only at the first
		// difference, so callers must not add to an empty result.
		List<TrackerItemHistoryEntryDto> result = Collections.<TrackerItemHistoryEntryDto>emptyList();
		if (labels != null && !labels.isEmpty() && newItem != null && oldItem != null && newItem != oldItem) {
			boolean compareDescriptions = true;
			for (TrackerLayoutLabelDto label : labels) {
				if (TrackerItemPropertyComparator.doCompare(label)) {
					final Object newValue = label.getValue(newItem);
					final Object oldValue = label.getValue(oldItem);
					final int diff = DtoComparator.CaseSensitive.compare(newValue, oldValue, true);
					if (diff != 0) {
						TrackerItemHistoryEntryDto hdto = new TrackerItemHistoryEntryDto();
						hdto.setTrackerItem(oldItem);
						hdto.setLabel(label);
						hdto.setOldValue(StringUtils.trimToNull(TrackerItemPropertyComparator.toString(label, oldValue)));
						hdto.setNewValue(StringUtils.trimToNull(TrackerItemPropertyComparator.toString(label, newValue)));
						if (result.isEmpty()) {
							result = new ArrayList<TrackerItemHistoryEntryDto>();
						}
						result.add(hdto);

						// if the description (label 80) changed, a description format change is not recorded separately
						if (label.getId() == 80) {
							compareDescriptions = false;
						}
					}
				}
			}

			if (compareDescriptions) {
				// The description format is compared separately because it is not reached through
				// a label.
				final int diff = DtoComparator.CaseSensitive.compare(newItem.getDescriptionFormat(), oldItem.getDescriptionFormat(), false);
				if (diff != 0) {
					TrackerItemHistoryEntryDto hdto = new TrackerItemHistoryEntryDto();
					hdto.setTrackerItem(oldItem);
					hdto.setFieldName("Description Format");
					hdto.setOldValue(getDescriptionFormat(oldItem.getDescriptionFormat()));
					hdto.setNewValue(getDescriptionFormat(newItem.getDescriptionFormat()));
					if (result.isEmpty()) {
						result = new ArrayList<TrackerItemHistoryEntryDto>(1);
					}
					result.add(hdto);
				}
			}
		}
		return result;
	}

	/**
	 * "H" maps to Html and "W" to Wiki, ignoring case; anything else, including null, maps to
	 * Plain.
	 */
	public static String getDescriptionFormat(String text) {
		if (text != null) {
			if (text.equalsIgnoreCase("H")) {
				return "Html";
			}
			if (text.equalsIgnoreCase("W")) {
				return "Wiki";
			}
		}
		return "Plain";
	}

	/**
	 * Null and empty element strings are skipped, so no empty entries appear between the ';'
	 * separators; an empty or null collection gives "".
	 */
	private static String collectionToString(TrackerLayoutLabelDto label, Collection<?> coll) {
		if (coll != null && !coll.isEmpty()) {
			final StringBuffer sb = new StringBuffer(coll.size() * 16);
			for (Object obj : coll) {
				final String sval = TrackerItemPropertyComparator.toString(label, obj);
				if (sval != null && sval.length() != 0) {
					if (sb.length() != 0) sb.append(';');
					sb.append(sval);
				}
			}
			return sb.toString();
		}
		return "";
	}
}
