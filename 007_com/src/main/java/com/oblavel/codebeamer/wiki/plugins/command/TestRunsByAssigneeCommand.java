/*
 * Holds filter options for grouping test runs by assignee: whether to include inactive users, an
 * optional user, from and to dates kept as strings, a status id and a tracker id. The constructor
 * turns on automatic height.
 */
package com.oblavel.codebeamer.wiki.plugins.command;

public class TestRunsByAssigneeCommand extends AbstractTestManagementCommand {
	private boolean showInactiveUsers = false;
	private Integer userId;
	/**
	 * Kept as a raw string; nothing here parses it or checks it against testRunToDate.
	 */
	private String testRunFromDate;
	private String testRunToDate;
	private Integer testRunStatusId;
	private Integer testRunTrackerId;

	public TestRunsByAssigneeCommand() {
		super();

		// Called after super(), so it takes precedence over any height setting made by the base
		// constructor.
		setAutoHeight(true);
	}

	public boolean isShowInactiveUsers() {
		return showInactiveUsers;
	}

	public void setShowInactiveUsers(boolean showInactiveUsers) {
		this.showInactiveUsers = showInactiveUsers;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getTestRunFromDate() {
		return testRunFromDate;
	}

	public void setTestRunFromDate(String testRunFromDate) {
		this.testRunFromDate = testRunFromDate;
	}

	public String getTestRunToDate() {
		return testRunToDate;
	}

	public void setTestRunToDate(String testRunToDate) {
		this.testRunToDate = testRunToDate;
	}

	public Integer getTestRunStatusId() {
		return testRunStatusId;
	}

	public void setTestRunStatusId(Integer testRunStatusId) {
		this.testRunStatusId = testRunStatusId;
	}

	public Integer getTestRunTrackerId() {
		return testRunTrackerId;
	}

	public void setTestRunTrackerId(Integer testRunTrackerId) {
		this.testRunTrackerId = testRunTrackerId;
	}
}
