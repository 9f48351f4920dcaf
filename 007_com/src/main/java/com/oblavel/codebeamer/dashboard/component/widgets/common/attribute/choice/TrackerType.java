/*
 * Tracker kinds a widget can target: eighteen constants, each named by title-case display text.
 * Stored names contain spaces and differ from constant names, so valueOf("Test Case") throws,
 * while TEST_CASE.getName() returns that text.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice;

public enum TrackerType implements ChoiceAttribute {

	BUG("Bug"),
	
	CHANGE_REQUEST("Change Request"),
	
	COMPONENT("Component"),
	
	CONFIGURATION_ITEMS("Configuration Items"),
	
	CONTACT("Contact"),
	
	ISSUE("Issue"),
	
	PLATFORM("Platform"),
	
	RELEASE("Release"),
	
	REQUIREMENT("Requirement"),
	
	RISK("Risk"),
	
	TASK("Task"),
	
	TEAM("Team"),
	
	TEST_CASE("Test Case"),
	
	TEST_CONFIGURATION("Test Configuration"),
	
	TEST_RUN("Test Run"),
	
	TEST_SET("Test Set"),
			
	TIME_RECORDING("Time Recording"),
	
	USER_STORY("User Story");
	
	private String name;
	
	private TrackerType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

}
