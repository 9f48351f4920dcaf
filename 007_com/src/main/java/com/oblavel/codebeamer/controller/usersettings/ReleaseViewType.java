package com.oblavel.codebeamer.controller.usersettings;

import org.apache.commons.lang3.StringUtils;

/**
 * Enumeration type for all available release view types.
 */
public enum ReleaseViewType {
	RELEASE_DASHBOARD("RELEASE_DASHBOARD"),
	PLANNER("PLANNER");

	private final String name;
	
	ReleaseViewType(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns a release view type by the provided name. If it is not
	 * found, then it returns null.
	 */
	public static ReleaseViewType lookup(String value) {
		ReleaseViewType result = null;
		if (StringUtils.isNotBlank(value)) {
			for (ReleaseViewType item : ReleaseViewType.values()) {
				if (item.getName().equalsIgnoreCase(value)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}

}
