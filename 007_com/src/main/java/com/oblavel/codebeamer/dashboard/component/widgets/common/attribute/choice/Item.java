/*
 * Chooses work items, configuration items or both, exposing each choice by a lowercase name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Item implements ChoiceAttribute {

	WORK("work"),
	
	CONFIGURATION("configuration"),
	
	BOTH("both");

	private String name;
	
	private Item(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
