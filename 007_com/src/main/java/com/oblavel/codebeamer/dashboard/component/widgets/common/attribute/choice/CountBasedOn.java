/*
 * Chooses whether counting is based on requirements or risks, exposing each choice by a lowercase
 * name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum CountBasedOn implements ChoiceAttribute {
	REQUIREMENT("requirement"),
	RISK("risk");

	private final String name;
	private CountBasedOn(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}
}
