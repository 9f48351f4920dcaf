/*
 * Time buckets of daily, weekly or monthly, each exposed by its lowercase name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Grouping implements ChoiceAttribute {

	DAILY("daily"),
	
	WEEKLY("weekly"),
	
	MONTHLY("monthly");

	private String name;
	
	private Grouping(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
