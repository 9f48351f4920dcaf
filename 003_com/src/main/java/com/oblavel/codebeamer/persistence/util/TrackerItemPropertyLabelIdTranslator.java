package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Translate property names to tracker layout label identifiers.
 */
public class TrackerItemPropertyLabelIdTranslator {
	/**
	 * Created eagerly, so the lookup tables are filled before getInstance() can return it.
	 */
	private static TrackerItemPropertyLabelIdTranslator instance = new TrackerItemPropertyLabelIdTranslator();

	/** map of field identifiers for property names. */
	private Map<String, Integer> propertyNameToLabelId = new HashMap<String, Integer>(64);

	/** reverse map of property names for field identifiers. */
	private Map<Integer, String> labelIdToPropertyName = new HashMap<Integer, String>(64);

	public static TrackerItemPropertyLabelIdTranslator getInstance() {
		return instance;
	}

	/**
	 * Creates a new instance.
	 */
	private TrackerItemPropertyLabelIdTranslator() {
		// put() writes both directions; if an ID is registered again, the later name wins in the
		// reverse map.
		put("id", 0);
		put("parent", 76);
		put("project", 72);
		put("tracker", 1);
		put("tracker.keyName", 73);
		put("namedPriority", 2);
		put("name", 3);
		put("description", 80);
		put("submittedAt", 4);
		put("modifiedAt", 74);
		put("assignedTo", 5);
		put("submitter", 6);
		put("modifier", 75);
		put("status", 7);
		put("startDate", 8);
		put("endDate", 9);
		put("estimatedHours", 10);
		put("spentHours", 11);
		put("spentEstimatedHours", 12);
		put("categories", 13);
		put("severities", 14);
		put("resolutions", 15);
		put("platforms", 16);
		put("oses", 17);
		put("assignedAt", 29);
		put("milestones", 30);
		put("versions", 31);
		put("supervisors", 32);
		put("dependency", 77);
		put("referers", 78);
		put("children", 79);
		put("closedAt",  81);

		// Pre-registers choiceList[0] to choiceList[7]; higher indexes are registered lazily in
		// getLabelId().
		for (int i=0; i<8; ++i) {
			put("choiceList" + "[" + i + "]", new Integer(TrackerLayoutLabelDto.getChoiceFieldId(i)));
		}
		for (int i=0; i<8; ++i) {
			put("customField" + "[" + i + "]", new Integer(TrackerLayoutLabelDto.getCustomFieldId(i)));
		}

		// allow priority and shortDescription attribute names to act as alias for "namedPriority" and "name" attribute names
		propertyNameToLabelId.put("priority", 2);
		// These aliases bypass put() so the reverse map still returns "namedPriority" and "name".
		propertyNameToLabelId.put("shortDescription", 3);
	}

	/**
	 * Register a property name label ID pair.
	 *
	 * @param propertyName - the name of the property.
	 * @param labelId - the identifier of the field.
	 */
	private void put(String propertyName, Integer labelId) {
		propertyNameToLabelId.put(propertyName, labelId);
		labelIdToPropertyName.put(labelId, propertyName);
	}

	/**
	 * Returns the label identifier for a property name.
	 */
	public Integer getLabelId(String property) {
		Integer labelId = null;
		// A hit in the map returns at once; a miss tries to parse an indexed property name.
		if (property != null && (labelId = propertyNameToLabelId.get(property)) == null) {
			int fldId = -1;
			try {
				if (property.startsWith("choiceList[") && property.endsWith("]")) {
					// 11 is the length of "choiceList["; for example "choiceList[9]" parses index
					// 9.
					fldId = TrackerLayoutLabelDto.getChoiceFieldId(Integer.parseInt(property.substring(11, property.length() - 1)));
				} else if (property.startsWith("customField[") && property.endsWith("]")) {
					fldId = TrackerLayoutLabelDto.getCustomFieldId(Integer.parseInt(property.substring(12, property.length() - 1)));
				}
			} catch (NumberFormatException nfex) {
			}
			// A non-numeric index leaves fldId at -1, so unknown names return null.
			if (fldId >= 0) {
				// Lazy registrations write under this monitor, so concurrent writes to the
				// HashMaps are serialised.
				synchronized (this) {
					labelId = new Integer(fldId);
					put(property, labelId);
				}
			}
		}
		return labelId;
	}

	/**
	 * Returns the property name for a label ID.
	 */
	public String getProperty(Integer id) {
		String property = null;
		// Null and negative IDs always return null.
		if (id != null && id >= 0 && (property = labelIdToPropertyName.get(id)) == null) {
			if (TrackerLayoutLabelDto.isChoiceField(id)) {
				property = "choiceList" + "[" + TrackerLayoutLabelDto.getChoiceFieldIndex(id) + "]";
			} else if (TrackerLayoutLabelDto.isUserDefined(id)) {
				property = "customField" + "[" + TrackerLayoutLabelDto.getCustomFieldIndex(id) + "]";
			}
			if (property != null) {
				synchronized (this) {
					put(property, id);
				}
			}
		}
		return property;
	}

	/**
	 * Returns the set of known label identifiers.
	 */
	public Set<Integer> getLabelIds() {
		// This is a read-only view of the live key set, so it shows IDs registered later as well.
		return Collections.unmodifiableSet(labelIdToPropertyName.keySet());
	}
}
