/*
 * Names the chart modes an editor can render, each holding a name identical to its constant. It
 * offers a case-insensitive lookup from text but does not implement ChoiceAttribute.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

import org.apache.commons.lang3.StringUtils;

public enum ChartEditorRenderingMode {

	INITIAL("INITIAL"),
	PIE_CHART("PIE_CHART"),
	SIMPLE_BAR_CHART("SIMPLE_BAR_CHART"),
	STACKED_BAR_CHART("STACKED_BAR_CHART"),
	MULTI_BAR_CHART("MULTI_BAR_CHART"),
	AREA_CHART("AREA_CHART"),
	GAUGE_CHART("GAUGE_CHART"),
	SPEEDOMETER_CHART("SPEEDOMETER_CHART");

	private final String name;

	private ChartEditorRenderingMode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * isNotBlank makes null, empty or whitespace-only input return null; otherwise the match
	 * ignores case, so "pie_chart" yields PIE_CHART and unknown text yields null.
	 */
	public static ChartEditorRenderingMode lookup(String value) {
		ChartEditorRenderingMode result = null;
		if (StringUtils.isNotBlank(value)) {
			for (ChartEditorRenderingMode item : values()) {
				if (item.getName().equalsIgnoreCase(value)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}
}
