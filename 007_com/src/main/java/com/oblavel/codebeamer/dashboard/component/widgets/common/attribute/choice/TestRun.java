/*
 * Chooses which tracker items to show; stored names differ from the constants:
 * SHOW_ONLY_WORK_ITEMS maps to "DEFAULT" and SHOW_ALL to "ALL_TRACKER_ITEMS".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum TestRun implements ChoiceAttribute {

	SHOW_ALL("ALL_TRACKER_ITEMS"),
	
	SHOW_ONLY_TEST_RUNS("TEST_RUNS_ONLY"),
	
	SHOW_ONLY_WORK_ITEMS("DEFAULT");

	private String name;
	
	private TestRun(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
