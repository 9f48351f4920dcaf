/*
 * Keeps a two-way mapping between tracker item property names and numeric label ids in one shared
 * instance. The constructor seeds the fixed names and the indexed names for choice lists, custom
 * fields, tables and table columns. It also adds aliases that map only from name to id. On a miss,
 * getLabelId and getProperty derive the other side from the indexed name pattern or the id ranges
 * of TrackerLayoutLabelDto and cache the pair in both maps. Lookups read the concurrent maps
 * without locking, while those cache writes are synchronized on the instance.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class TrackerItemPropertyLabelIdTranslator {

	/**
	 * Created eagerly at class load, so the seeding in the constructor runs once before any
	 * lookup.
	 */
	private static TrackerItemPropertyLabelIdTranslator instance = new TrackerItemPropertyLabelIdTranslator();

	/** Utility class - singleton. */
	public static TrackerItemPropertyLabelIdTranslator getInstance() {
		return instance;
	}

	// name to label id mapping
	private Map<String, Integer> propertyNameToLabelId = new ConcurrentHashMap<String, Integer>(64);

	// label id to name mapping
	private Map<Integer, String> labelIdToPropertyName = new ConcurrentHashMap<Integer, String>(64);

	/**
	 * Being negative, this id is rejected by getProperty and is not present in either map.
	 */
	public static final Integer TRACKER_TYPE_ID_LABEL = -1;

	/**
	 * Aliases are added after the two-way entries and only in the forward map, so the reverse side
	 * stays canonical: id 2 maps back to "namedPriority", not "priority".
	 */
	private TrackerItemPropertyLabelIdTranslator() {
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
		put("storyPoints", 19);
		put("estimatedMillis", 10);
		put("accruedMillis", 18);
		put("spentMillis", 11);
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
		put("referers", 78);
		put("children", 79);
		put("closedAt", 81);
		put("template", 82);
		put("flags", 85);
		put("attachments", 88);
		put("referringIssueSummary", 86);
		put("subscribers", 20);
		put("teams", 21);
		put("releaseMethod", 33);
		put("branchOriginalItem", 34);
		put("branchMasterItem", 35);
		put("branchMergeChain", 36);
		// Indices 0 to 7 are seeded; higher choice and custom field indices are derived and cached
		// on demand by getLabelId.
		for (int i = 0; i < 8; i++) {
			put("choiceList[" + i + "]", new Integer(TrackerLayoutLabelDto.getChoiceFieldId(i)));
		}
		for (int i = 0; i < 8; i++) {
			put("customField[" + i + "]", new Integer(TrackerLayoutLabelDto.getCustomFieldId(i)));
		}
		// Seeds 2 table entries and 4 column entries per table, 10 names in all.
		for (int i = 0; i < 2; i++) {
			put("table[" + i + "]", new Integer(TrackerLayoutLabelDto.getTableId(i)));
			for (int j = 0; j < 4; j++) {
				put("tableColumn[" + i + "," + j + "]", new Integer(TrackerLayoutLabelDto.getTableColumnId(i, j)));
			}
		}
		// aliases, only mapped from property name to label id
		propertyNameToLabelId.put("oses", 17);
		// Id 83 gets no reverse entry here, so getProperty(83) falls through to the range checks.
		propertyNameToLabelId.put("staff", 83);
		propertyNameToLabelId.put("priority", 2);
		propertyNameToLabelId.put("shortDescription", 3);
		propertyNameToLabelId.put("estimatedHours", 10);
		propertyNameToLabelId.put("spentHours", 11);
	}

	/** Convenience method for put into both maps. */
	private void put(String propertyName, Integer labelId) {
		// A later put with the same id replaces the reverse name, so the last name written for an
		// id wins.
		propertyNameToLabelId.put(propertyName, labelId);
		labelIdToPropertyName.put(labelId, propertyName);
	}

	/**
	 * If we have a {@linkplain String Property Name}, get the
	 * ID of the associated {@linkplain Integer Label Id}.
	 *
	 * @param property The {@linkplain String Property Name} to be mapped.
	 *
	 * @return An {@linkplain Integer Label Id} or null.
	 */
	public Integer getLabelId(String property) {
		Integer labelId = null;
		// The lookup is done inside the condition; parsing only runs on a miss, and a null
		// property returns null.
		if (property != null && (labelId = propertyNameToLabelId.get(property)) == null) {
			int fldId = -1;
			try {
				// The prefix lengths 11, 12, 6 and 12 skip "choiceList[", "customField[", "table["
				// and "tableColumn["; for example "choiceList[12]" parses "12".
				if (property.startsWith("choiceList[") && property.endsWith("]")) {
					fldId = TrackerLayoutLabelDto.getChoiceFieldId(Integer.parseInt(property.substring(11, property
							.length() - 1)));
				} else if (property.startsWith("customField[") && property.endsWith("]")) {
					fldId = TrackerLayoutLabelDto.getCustomFieldId(Integer.parseInt(property.substring(12, property
							.length() - 1)));
				} else if (property.startsWith("table[") && property.endsWith("]")) {
					fldId = TrackerLayoutLabelDto.getTableId(Integer.parseInt(property.substring(6, property.length() - 1)));
				} else if (property.startsWith("tableColumn[") && property.endsWith("]")) {
					String indexes = property.substring(12, property.length() - 1);
					int comma = indexes.indexOf(',');
					if (comma > 0) {
						// "tableColumn[1, 3]" gives indexes "1, 3", comma at 1, and the trimmed
						// parts parse to 1 and 3. A comma at position 0 means no table index, so
						// the name is left unresolved.
						fldId = TrackerLayoutLabelDto.getTableColumnId(Integer.parseInt(indexes.substring(0, comma)
								.trim()), Integer.parseInt(indexes.substring(comma + 1, indexes.length()).trim()));
					}
				}
			} catch (Throwable ex) {
			}
			// Any parse error or failure in the id helpers is swallowed and leaves fldId at -1, so
			// unknown names return null and are not cached.
			if (fldId >= 0) { // a field id is found
				labelId = new Integer(fldId);
				// Writes are synchronized; reads rely on the concurrent maps.
				synchronized (this) {
					// Caching makes the next call a plain map hit and adds the pair to the sets
					// returned by getLabelIds and getProperties.
					put(property, labelId);
				}
			}
		}
		return labelId;
	}

	/**
	 * If we have a {@linkplain Integer Label Id}, get the
	 * associated {@linkplain String Property Name}.
	 *
	 * @param labelId The {@linkplain Integer Label Id} to be mapped.
	 * @return An {@linkplain String Property Name} or null.
	 */
	public String getProperty(Integer labelId) {
		String property = null;
		// Null and negative ids return null without a lookup.
		if (labelId != null && labelId.intValue() >= 0 && (property = labelIdToPropertyName.get(labelId)) == null) {
			// The first matching range wins, so these checks must stay in this order for an id to
			// get its intended name.
			if (TrackerLayoutLabelDto.isChoiceField(labelId.intValue())) {
				property = "choiceList[" + TrackerLayoutLabelDto.getChoiceFieldIndex(labelId.intValue()) + "]";
			} else if (TrackerLayoutLabelDto.isUserDefined(labelId.intValue())) {
				property = "customField[" + TrackerLayoutLabelDto.getCustomFieldIndex(labelId.intValue()) + "]";
			} else if (TrackerLayoutLabelDto.isTable(labelId.intValue())) {
				property = "table[" + TrackerLayoutLabelDto.getTableIndex(labelId.intValue()) + "]";
			} else if (TrackerLayoutLabelDto.isTableColumn(labelId.intValue())) {
				int tableIdx = TrackerLayoutLabelDto.getTableIndex(labelId.intValue());
				int columnIdx = TrackerLayoutLabelDto.getTableColumnIndex(labelId.intValue());
				property = "tableColumn[" + tableIdx + "," + columnIdx + "]";
			}
			// Ids outside every range give null and are not cached.
			if (property != null) { // the property exists
				synchronized (this) {
					put(property, labelId);
				}
			}
		}
		return property;
	}

	public Set<Integer> getLabelIds() {
		// Both getters return read-only views of the live key sets, so they also show entries
		// cached later.
		return Collections.unmodifiableSet(labelIdToPropertyName.keySet());
	}

	public Set<String> getProperties() {
		return Collections.unmodifiableSet(propertyNameToLabelId.keySet());
	}

	/**
	 * Prints the sorted plain names, including aliases and leaving out those with '.' or '[' such
	 * as "tracker.keyName" and all indexed names.
	 */
	public static void main(String[] args) throws Exception {
		TreeSet<String> sortedSet = new TreeSet<String>();
		for (String property : getInstance().getProperties()) {
			if (!StringUtils.containsAny(property, new char[]{'.', '['})) {
				sortedSet.add(property);
			}
		}
		System.out.println(sortedSet);
	}

}
