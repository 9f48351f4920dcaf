package com.oblavel.codebeamer.persistence.dto;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The field layout of a tracker: its fields in display order, a lookup of the fields (and table
 * columns) by id, and the field defaults per status and field.
 */
public class TrackerLayoutDto implements BaseDto, Cloneable {

	private TrackerDto tracker;
	private List<TrackerLayoutLabelDto> fields;
	private Map<Integer, TrackerLayoutLabelDto> mapTable;
	private Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField;

	public TrackerLayoutDto() {
		this(null, null);
	}

	public TrackerLayoutDto(TrackerDto tracker, List<TrackerLayoutLabelDto> fields) {
		this(tracker, fields, buildFieldMap(fields), null);
	}

	public TrackerLayoutDto(TrackerDto tracker, List<TrackerLayoutLabelDto> fields, Map<Integer, TrackerLayoutLabelDto> mapTable,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		this.tracker = tracker;
		this.fields = fields != null ? fields : new ArrayList<TrackerLayoutLabelDto>();
		this.mapTable = mapTable != null ? mapTable : buildFieldMap(this.fields);
		this.defaultsPerStatusAndField = defaultsPerStatusAndField;
	}

	/**
	 * A modifiable copy: own field list and lookup, the field objects are shared.
	 */
	public TrackerLayoutDto(TrackerLayoutDto other) {
		this(other != null ? other.getTracker() : null,
			 other != null && other.getFields() != null ? new ArrayList<TrackerLayoutLabelDto>(other.getFields()) : null,
			 null,
			 other != null ? other.getDefaultsPerStatusAndField() : null);
	}

	/**
	 * Maps the id of every field, and of every column of a table field, to the field.
	 */
	public static Map<Integer, TrackerLayoutLabelDto> buildFieldMap(List<TrackerLayoutLabelDto> fields) {
		Map<Integer, TrackerLayoutLabelDto> result = new LinkedHashMap<Integer, TrackerLayoutLabelDto>();
		if (fields != null) {
			for (TrackerLayoutLabelDto field : fields) {
				if (field != null) {
					result.put(field.getId(), field);
					List<TrackerLayoutLabelDto> columns = field.getTableColumns();
					if (columns != null) {
						for (TrackerLayoutLabelDto column : columns) {
							if (column != null) {
								result.put(column.getId(), column);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * A changeable copy with copies of the fields (the fields of a cached layout are read-only).
	 */
	@Override
	public TrackerLayoutDto clone() {
		List<TrackerLayoutLabelDto> copies = new ArrayList<TrackerLayoutLabelDto>();
		for (TrackerLayoutLabelDto field : fields != null ? fields : copies) {
			copies.add(field != null ? field.clone() : null);
		}
		// of the same class: the subclasses' clone() casts this copy
		try {
			TrackerLayoutDto copy = (TrackerLayoutDto) super.clone();
			copy.fields = copies;
			copy.mapTable = buildFieldMap(copies);
			return copy;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * @return the id of the tracker of this layout
	 */
	public Integer getId() {
		return tracker != null ? tracker.getId() : null;
	}

	public TrackerDto getTracker() {
		return tracker;
	}

	public void setTracker(TrackerDto tracker) {
		this.tracker = tracker;
	}

	public List<TrackerLayoutLabelDto> getFields() {
		return fields;
	}

	public void setFields(List<TrackerLayoutLabelDto> fields) {
		this.fields = fields != null ? fields : new ArrayList<TrackerLayoutLabelDto>();
		this.mapTable = buildFieldMap(this.fields);
	}

	/**
	 * @return the fields and table columns by id
	 */
	public Map<Integer, TrackerLayoutLabelDto> getMapTable() {
		return mapTable;
	}

	/**
	 * @return the fields followed, for each table field, by its columns (also of the fields added to getFields())
	 */
	public List<TrackerLayoutLabelDto> getFlatFieldList() {
		return new ArrayList<TrackerLayoutLabelDto>(buildFieldMap(fields).values());
	}

	public Map<Integer, Map<Integer, TrackerLayoutLabelDto>> getDefaultsPerStatusAndField() {
		return defaultsPerStatusAndField;
	}

	public void setDefaultsPerStatusAndField(Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		this.defaultsPerStatusAndField = defaultsPerStatusAndField;
	}

	/**
	 * @return the field defaults for the given status (null: the defaults for no status), never null
	 */
	public Map<Integer, TrackerLayoutLabelDto> getDefaultsPerField(Integer statusId) {
		Map<Integer, TrackerLayoutLabelDto> result = defaultsPerStatusAndField != null ? defaultsPerStatusAndField.get(statusId) : null;
		return result != null ? result : new HashMap<Integer, TrackerLayoutLabelDto>();
	}

	/**
	 * @return the field or table column with the given id, or null
	 */
	public TrackerLayoutLabelDto getField(Integer id) {
		return id != null ? mapTable.get(id) : null;
	}

	/**
	 * @return the field or table column with the given property name (e.g. "summary" or
	 *         "choiceList[0]"), or null
	 */
	public TrackerLayoutLabelDto getField(String property) {
		if (property != null) {
			for (TrackerLayoutLabelDto field : mapTable.values()) {
				if (property.equals(field.getProperty())) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * @return the field or table column with the given property name, else the one with the given
	 *         label (ignoring case), or null
	 */
	public TrackerLayoutLabelDto getFieldByName(String name) {
		TrackerLayoutLabelDto result = getField(name);
		if (result == null && name != null) {
			for (TrackerLayoutLabelDto field : mapTable.values()) {
				if (name.equalsIgnoreCase(field.getLabel())) {
					return field;
				}
			}
		}
		return result;
	}

	/**
	 * @return the field of this layout that corresponds to the given field of another layout: the
	 *         one with the same id, else the one with the same label, or null
	 */
	public TrackerLayoutLabelDto getMatchingField(TrackerLayoutLabelDto field) {
		TrackerLayoutLabelDto result = null;
		if (field != null) {
			result = getField(field.getId());
			if (result == null && field.getLabel() != null) {
				for (TrackerLayoutLabelDto candidate : mapTable.values()) {
					if (IdentifiableDto.compareStringIgnoreCase(field.getLabel(), candidate.getLabel()) == 0) {
						return candidate;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the first field or table column the predicate accepts, or null
	 */
	public TrackerLayoutLabelDto findField(Predicate<? super TrackerLayoutLabelDto> predicate) {
		for (TrackerLayoutLabelDto field : mapTable.values()) {
			if (predicate.apply(field)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Layout of " + tracker;
	}
}
