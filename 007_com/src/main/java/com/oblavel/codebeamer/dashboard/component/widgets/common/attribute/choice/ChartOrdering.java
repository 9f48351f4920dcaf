/*
 * Chart ordering choices, by label or by value, in either direction; getName returns a readable
 * label with spaces, such as "By Value Descending".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum ChartOrdering implements ChoiceAttribute {

	BY_LABEL("By Label"),
	
	BY_LABEL_DESCENDING("By Label Descending"),
	
	BY_VALUE("By Value"),
	
	BY_VALUE_DESCENDING("By Value Descending");

	private String name;
	
	private ChartOrdering(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
