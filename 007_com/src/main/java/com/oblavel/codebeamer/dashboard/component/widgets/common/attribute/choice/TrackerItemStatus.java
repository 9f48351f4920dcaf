/*
 * Item status filter of unresolved, resolved or all, each exposed by its capitalized display name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum TrackerItemStatus implements ChoiceAttribute {
	
	UNRESOLVED("Unresolved"), RESOLVED("Resolved"), ALL("All");
	
	private String name;
	
	private TrackerItemStatus(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
	
}
