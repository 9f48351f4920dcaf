/*
 * Label content choices of value, percentage or both; unlike most siblings, this enum does not
 * implement ChoiceAttribute.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum LabelFormat {

	VALUE("value"),
	
	PERCENTAGE("percentage"),
	
	BOTH("both");

	private String name;
	
	private LabelFormat(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
