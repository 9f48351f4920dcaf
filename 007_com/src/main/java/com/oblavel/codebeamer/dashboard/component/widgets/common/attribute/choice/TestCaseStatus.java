/*
 * Test case filter whose names differ from the constants: ACCEPTED_ONLY stores "accepted" and
 * IN_PROGRESS_ONLY stores "in progress", with a space.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum TestCaseStatus implements ChoiceAttribute {

	ALL("all"),
	
	ACCEPTED_ONLY("accepted"),
	
	IN_PROGRESS_ONLY("in progress");

	private String name;
	
	private TestCaseStatus(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
