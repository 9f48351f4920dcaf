package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * Type ids below CONFIG_ITEMS (101) are tracker types and ids at or above it are category types,
 * so every new type id must be placed on the correct side of 101.
 */
public class TrackerTypeDto extends NamedDto {

	public static final int GENERAL = 1;

	public static final int BUG = 2;

	public static final int CHANGE = 3;

	public static final int QA = 4;

	public static final int REQUIREMENTS = 5;

	public static final int TASK = 6;

	public static final int CONFIG_ITEMS = 101;

	public static boolean isTrackerType(TrackerTypeDto type) {
		// A null type or a type with a null id is neither a tracker nor a category type; both
		// checks return false.
		return (type != null) && (type.getId() != null) && (type.getId() < CONFIG_ITEMS);
	}

	public static boolean isCategoryType(TrackerTypeDto type) {
		return (type != null) && (type.getId() != null) && (type.getId() >= CONFIG_ITEMS);
	}

	/**
	 * Tells whether this type is a category (CMDB) type if cmdb is true, or a tracker type otherwise.
	 */
	public static boolean isA(TrackerTypeDto type, boolean cmdb) {
		return cmdb ? isCategoryType(type) : isTrackerType(type);
	}
}
