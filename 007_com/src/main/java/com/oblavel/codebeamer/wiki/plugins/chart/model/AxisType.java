package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum which contains possible variants of the axis type.
 * 
 * 
 * 
 */
public enum AxisType {

	LINEAR, LOGARITMIC, DATETIME, CATEGORY;

	/**
	 * Serialized in lower case, e.g. DATETIME is written as "datetime".
	 */
	@JsonValue
	public String value() {
		if (this == LOGARITMIC) {
			return "logarithmic";
		}
		return toString().toLowerCase();
	}
}
