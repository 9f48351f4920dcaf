/*
 * Offers the same three choices and stored names as BurnDownDataSource: item counts, story points
 * or both.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum CurrentVelocityDataSource implements ChoiceAttribute {

	ITEMS("numberOfItems"),
	
	STORY_POINTS("storyPoints"),
	
	BOTH("both");
	
	private String name;
	
	private CurrentVelocityDataSource(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
