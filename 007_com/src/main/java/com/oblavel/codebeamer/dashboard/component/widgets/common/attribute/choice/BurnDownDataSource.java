/*
 * Selects the data source: item counts, story points, or both, each stored under a camel-case name
 * such as "numberOfItems".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum BurnDownDataSource implements ChoiceAttribute {

	ITEMS("numberOfItems"),
	
	STORY_POINTS("storyPoints"),
	
	BOTH("both");
	
	private String name;
	
	private BurnDownDataSource(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
