/*
 * Filters releases as unreleased, released or all, exposing each choice by a capitalized display
 * name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum ReleaseStatus implements ChoiceAttribute {

	UNRELEASED("Unreleased"),
	
	RELEASED("Released"),
	
	ALL("All");
	
	private String name;

	private ReleaseStatus(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
