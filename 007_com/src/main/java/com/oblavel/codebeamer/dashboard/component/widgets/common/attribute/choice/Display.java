/*
 * Chooses whether a widget shows a chart, a table or both, and looks a choice up from its stored
 * name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

import org.apache.commons.lang3.StringUtils;

public enum Display implements ChoiceAttribute {

	CHART("chart"),
	
	TABLE("table"),
	
	BOTH("both");

	private String name;
	
	Display(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Matching ignores case; null or empty input returns null early, and whitespace such as " " is
	 * searched and also returns null.
	 */
	public static Display getInstance(String name) {
		Display instance = null;
		
		if (StringUtils.isEmpty(name))
			return instance;
		
		for (Display display : Display.values()) {
			if (display.getName().equalsIgnoreCase(name)) {
				instance = display;
				break;
			}
		}
		
		return instance;
	}
}
