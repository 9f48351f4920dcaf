/*
 * Sort keys, each stored as a lowercase name; LAST_MODIFIED is stored without a separator as
 * "lastmodified".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Sorting implements ChoiceAttribute {

	NAME("name"),
	
	KEY("key"),
	
	LAST_MODIFIED("lastmodified"),
	
	TYPE("type"),
	
	PRIORITY("priority");

	private String name;
	
	private Sorting(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
