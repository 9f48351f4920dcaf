/*
 * Holds a test set id and a test set status id for grouping test runs by test set, and turns on
 * automatic height after the base constructor runs.
 */
package com.oblavel.codebeamer.wiki.plugins.command;

public class TestRunsByTestSetCommand extends AbstractTestManagementCommand {
	private Integer testSetStatusId;
	private Integer testSetId;

	public TestRunsByTestSetCommand() {
		super();

		setAutoHeight(true);
	}

	public Integer getTestSetStatusId() {
		return testSetStatusId;
	}

	public void setTestSetStatusId(Integer testSetStatusId) {
		this.testSetStatusId = testSetStatusId;
	}

	public Integer getTestSetId() {
		return testSetId;
	}

	public void setTestSetId(Integer testSetId) {
		this.testSetId = testSetId;
	}

}
