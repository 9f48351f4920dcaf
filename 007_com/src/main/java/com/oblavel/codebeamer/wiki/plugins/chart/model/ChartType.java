package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The types of series (and default series type of a chart).
 */
public enum ChartType {

	LINE, SPLINE, AREA, AREARANGE, COLUMN, BAR, PIE, SCATTER, BUBBLE, GAUGE, SOLIDGAUGE;

	/**
	 * Serialized in lower case, e.g. SOLIDGAUGE is written as "solidgauge".
	 */
	@JsonValue
	public String value() {
		// This gives the constant's name in lower case, e.g. AREARANGE is written as "arearange".
		return toString().toLowerCase();
	}
}
