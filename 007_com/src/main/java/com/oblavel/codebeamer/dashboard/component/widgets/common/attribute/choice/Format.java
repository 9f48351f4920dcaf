/*
 * Detail levels of name, brief or full, each exposed by its lowercase name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Format implements ChoiceAttribute {

	NAME("name"),
	
	BRIEF("brief"),
	
	FULL("full");

	private String name;
	
	private Format(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
