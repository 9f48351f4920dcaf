package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import org.apache.commons.lang3.StringUtils;

/**
 *	Name of predefined series types.
 */
public enum SeriesType {

	ALL_VALUES("allValues"),
	/**
	 * The stored name keeps its spelling, because lookup matches by this string.
	 */
	REMAINING_VALUES("reaminingValues"),
	RESOLVED_OR_CLOSED_VALUES("resolvedOrClosedValues"),
	CREATED_VALUES("createdValues"),
	DEFAULT_IDEAL_LINE("defaultIdealLine"),
	CALENDAR_AWARE_IDEAL_LINE("calendarAwareIdealLine");

	private String name;

	SeriesType(final String name) {
		this.name = name;
	}

	/**
	 * 	Returns the name.
	 *
	 * 	@return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 	Find the correct name matching element.
	 *
	 * 	@param value the name to search for
	 * 	@return the enum element
	 */
	public static SeriesType lookup(final String value) {
		SeriesType result = null;

		// Blank or unknown names return null instead of throwing.
		if (StringUtils.isNotBlank(value)) {
			for (final SeriesType item : SeriesType.values()) {
				// Matching ignores case.
				if (item.getName().equalsIgnoreCase(value)) {
					result = item;
					break;
				}
			}
		}

		return result;
	}

}
