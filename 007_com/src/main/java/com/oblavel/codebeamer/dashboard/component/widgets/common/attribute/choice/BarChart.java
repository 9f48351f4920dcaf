/*
 * Lists the bar chart layouts a widget can use and maps a stored lowercase name back to its
 * constant.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

import org.apache.commons.lang3.StringUtils;

public enum BarChart implements ChoiceAttribute {

	SIMPLE("simple"),
	
	STACKED("stacked"),
	
	MULTI("multi");

	private String name;
	
	BarChart(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Matching ignores case, so "Stacked" yields STACKED; null, empty or unmatched input yields
	 * null instead of an exception, unlike valueOf.
	 */
	public static BarChart getInstance(String name) {
		BarChart instance = null;
		
		if (StringUtils.isEmpty(name)) {
			return instance;
		}
		
		for (BarChart barChart : BarChart.values()) {
			if (barChart.getName().equalsIgnoreCase(name)) {
				instance = barChart;
				break;
			}
		}
		
		return instance;
	}
}
