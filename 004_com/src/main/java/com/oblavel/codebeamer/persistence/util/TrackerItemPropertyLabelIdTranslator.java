package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <tt>TrackerItemPropertyLabelIdTranslator</tt> is a mapping between Java bean property names and
 * {@link TrackerLayoutLabelDto} ID numbers.
 */
public class TrackerItemPropertyLabelIdTranslator {

	/**
	 * Eagerly created singleton; lazily added mappings are shared by all callers.
	 */
	private static TrackerItemPropertyLabelIdTranslator instance = new TrackerItemPropertyLabelIdTranslator();

	public static TrackerItemPropertyLabelIdTranslator getInstance() {
		return instance;
	}

	/**
	 * Map Java bean property path to {@link TrackerLayoutLabelDto} ID
	 */
	private Map<String,Integer> propertyNameToLabelId;

	/**
	 * Map {@link TrackerLayoutLabelDto} IDs to Java bean property path
	 */
	private Map<Integer,String> labelIdToPropertyName;

	/** Default ctor */
	private TrackerItemPropertyLabelIdTranslator() {
		this.propertyNameToLabelId = new HashMap<String,Integer>(64);
		this.labelIdToPropertyName = new HashMap<Integer,String>(64);

		// put() writes both directions, so when two names share an ID the later one wins in
		// labelIdToPropertyName.
		put("id", 0);
		put("version", 87);
		put("parent", 76);
		put("project", 72);
		put("tracker", 1);
		put("tracker.keyName", 73);
		put("namedPriority", 2);
		put("name", 3);
		put("description", 80);
		put("descriptionFormat", 84);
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
		put("subjects", 17);
		put("assignedAt", 29);
		put("milestones", 30);
		put("versions", 31);
		put("supervisors", 32);
		put("dependency", 77);
		put("referers", 78);
		put("children", 79);
		put("closedAt", 81);
		put("template", 82);
		put("flags", 85);
		put("attachments", 88);
		put("referringIssueSummary", 86);

		// Start of predefined choice list fields
		for (int i = 0; i < 8; ++i) {
			put("choiceList["+i+"]", new Integer(TrackerLayoutLabelDto.getChoiceFieldId(i)));
		}

		// Start of custom fields
		for (int i = 0; i < 8; ++i) {
			put("customField["+i+"]", new Integer(TrackerLayoutLabelDto.getCustomFieldId(i)));
		}

		// Aliases
		this.propertyNameToLabelId.put("oses", 17);
		this.propertyNameToLabelId.put("staff", 83);
		this.propertyNameToLabelId.put("priority", 2);
		this.propertyNameToLabelId.put("shortDescription", 3);
	}

	private void put(String propertyName, Integer labelId) {
		this.propertyNameToLabelId.put(propertyName, labelId);
		this.labelIdToPropertyName.put(labelId, propertyName);
	}

	/**
	 * Translate a Java bean property path to a pseudo or custom field ID
	 */
	public Integer getLabelId(String property) {
		Integer labelId = null;
		// Unknown names are parsed as "choiceList[n]" or "customField[n]"; 11 and 12 are the
		// lengths of those prefixes. A non-numeric index leaves the result null.
		if (property != null && (labelId = this.propertyNameToLabelId.get(property)) == null) {
			int fldId = -1;
			try {
				if (property.startsWith("choiceList[") && property.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
					fldId = TrackerLayoutLabelDto.getChoiceFieldId(
							Integer.parseInt(property.substring(11, property.length()-1)));
				} else if (property.startsWith("customField[") && property.endsWith("]")) { //$NON-NLS-1$ //$NON-NLS-2$
					fldId = TrackerLayoutLabelDto.getCustomFieldId(
							Integer.parseInt(property.substring(12, property.length()-1)));
				}
			} catch (NumberFormatException ne) {
				// Not a valid index, the property is not resolved
			}
			if (fldId >= 0) {
				// Only the writes are synchronized; the reads of the HashMaps above are not.
				synchronized (this) {
					put(property, labelId = new Integer(fldId));
				}
			}
		}
		return labelId;
	}

	/**
	 * Translate a pseudo or custom field ID to the Java bean property path
	 */
	public String getProperty(Integer labelId) {
		String property = null;
		// Negative or null IDs always resolve to null.
		if (labelId != null && labelId.intValue() >= 0
				&& (property = this.labelIdToPropertyName.get(labelId)) == null) {
			if (TrackerLayoutLabelDto.isChoiceField(labelId.intValue())) {
				property = "choiceList[" + TrackerLayoutLabelDto.getChoiceFieldIndex(labelId.intValue()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			} else if (TrackerLayoutLabelDto.isUserDefined(labelId.intValue())) {
				property = "customField[" + TrackerLayoutLabelDto.getCustomFieldIndex(labelId.intValue()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (property != null) {
				// Put the automatically created mapping also to the static translator instance
				// so we don't need to re-create it the next time.
				synchronized (this) {
					put(property, labelId);
				}
			}
		}
		return property;
	}

	/**
	 * Return an unmodifiable {@link Set} of the known {@link TrackerLayoutLabelDto} IDs.
	 */
	public Set<Integer> getLabelIds() {
		// A read-only view over the live key set, so it reflects mappings added later.
		return Collections.unmodifiableSet(this.labelIdToPropertyName.keySet());
	}
}
