/*
 * Widget categories, each with a lowercase name. lookup returns the constant whose name equals the
 * value ignoring case, so "Chart" gives CHART, and returns null for blank or unknown values.
 * PERSONAL_CONTENT matches "personal", not its constant name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import org.apache.commons.lang3.StringUtils;

public enum WidgetCategory {
	ALL("all"), CHART("chart"), PROJECT("project"), AGILE("agile"), TEST("test"), PERSONAL_CONTENT("personal"), OTHER("other");

	private final String name;

	private WidgetCategory(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static WidgetCategory lookup(final String value) {
		WidgetCategory result = null;

		if (StringUtils.isNotBlank(value)) {
			for (WidgetCategory item : WidgetCategory.values()) {
				if (item.getName().equalsIgnoreCase(value)) {
					result = item;
					break;
				}
			}
		}

		return result;
	}
}
