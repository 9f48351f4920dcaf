/*
 * Lists the tracker item fields a widget can reference, each mapped to a lowercase name with no
 * separators, such as "assignedto" for ASSIGNEDTO.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Field implements ChoiceAttribute {

	ASSIGNEDTO("assignedto"),
	
	CATEGORY("category"),
	
	DETECTED("detected"),
	
	PLATFORM("platform"),
	
	PRIORITY("priority"),
	
	RESOLUTION("resolution"),
	
	SEVERITY("severity"),
	
	STATUS("status"),
	
	SUBMITTER("submitter"),
	
	TARGET("target"),
	
	SUBJECT("subject");

	private String name;
	
	private Field(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
