/*
 * Lists how a tracker view was created, pairing each constant with a lowercase string; ATTR_NAME
 * is the attribute key these strings go with.
 */
package com.oblavel.codebeamer.controller.bugs;

public enum TrackerViewCreationType {
	SYSTEM("system"),
	GUARD("guard"),
	USER("user");

	public static final String ATTR_NAME = "creationType";

	private String creationType;

	private TrackerViewCreationType(String creationType) {
		this.creationType = creationType;
	}

	public String getCreationType() {
		return creationType;
	}

	/**
	 * Linear, case-sensitive lookup by that string; unknown or null input returns null rather than
	 * throwing.
	 */
	public static final TrackerViewCreationType getEnumByCreationType(String creationType) {
		TrackerViewCreationType result = null;
		for(TrackerViewCreationType currentType : values()) {
			if(currentType.getCreationType().equals(creationType)) {
				result = currentType;
				break;
			}
		}

		return result;
	}
}
