package com.oblavel.codebeamer.controller.support.planner.stats;

import org.apache.commons.lang3.StringUtils;

/**
 * Position of a backlog item
 */
public enum BacklogItemPosition {
	/**
	 * Represents the top position of the list
	 */
	TOP("top"),
	/**
	 * Represents the middle position of the list
	 */
	MIDDLE("middle"),
	/**
	 * Represents the bottom position of the list
	 */
	BOTTOM("bottom");

	private final String name;

	BacklogItemPosition(String name) {
		this.name = name;
	}

	/**
	 * Returns the name of this {@link BacklogItemPosition}
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns a {@link BacklogItemPosition} whose {@code name} is equals with {@code nameToSearch} (case insensitive
	 * comparison)
	 */
	public static BacklogItemPosition lookup(String nameToSearch) {
		// Returns null for a blank input or an unknown name rather than throwing.
		BacklogItemPosition result = null;
		if (StringUtils.isNotBlank(nameToSearch)) {
			for (BacklogItemPosition item : BacklogItemPosition.values()) {
				// Case-insensitive, so "Top" and "TOP" both resolve to TOP.
				if (item.getName().equalsIgnoreCase(nameToSearch)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}
}
