/*
 * Relative reporting periods: the current month, quarter or year, and spans counted in days, weeks
 * or months. Each is named by display text such as "Last 13 weeks".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Period implements ChoiceAttribute {
	
	THIS_MONTH("This month"), 
	
	THIS_QUARTER("This quarter"),
	
	THIS_YEAR("This year"),
	
	PAST_7_DAYS("Past 7 days"),
	
	PAST_30_DAYS("Past 30 days"),
	
	PAST_60_DAYS("Past 60 days"),
	
	LAST_4_WEEKS("Last 4 weeks"),
	
	LAST_13_WEEKS("Last 13 weeks"),
	
	LAST_52_WEEKS("Last 52 weeks"),
	
	LAST_12_MONTHS("Last 12 months"),
	
	LAST_36_MONTHS("Last 36 months");
	
	private final String name;
	
	Period(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

}
