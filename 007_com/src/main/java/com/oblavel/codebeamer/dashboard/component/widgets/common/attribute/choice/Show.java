/*
 * Status filter choices from any status to unsuccessful, each named by capitalized display text;
 * ANY_STATUS is stored as "Any status".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum Show implements ChoiceAttribute {

	ANY_STATUS("Any status"),

	OPEN("Open"),
	
	CLOSED("Closed"),
	
	RESOLVED("Resolved"),
	
	SUCCESSFUL("Successful"),
	
	UNRESOLVED("Unresolved"),
	
	UNSUCCESSFUL("Unsuccessful");
	
	private String name;
	
	private Show(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
