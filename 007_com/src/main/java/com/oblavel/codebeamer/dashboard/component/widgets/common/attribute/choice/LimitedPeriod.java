/*
 * Relative day windows from 7 to 90 days back, named by display text such as "Past 30 days";
 * Period has no 90-day entry.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum LimitedPeriod implements ChoiceAttribute {
	
	PAST_7_DAYS("Past 7 days"),
	
	PAST_30_DAYS("Past 30 days"),
	
	PAST_60_DAYS("Past 60 days"),
	
	PAST_90_DAYS("Past 90 days");
	
	private final String name;
	
	LimitedPeriod(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

}
