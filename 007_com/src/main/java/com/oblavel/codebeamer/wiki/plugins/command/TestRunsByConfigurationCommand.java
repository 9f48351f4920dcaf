/*
 * Holds filter options for grouping test runs by configuration: a configuration status id and
 * name, from and to dates kept as strings, and a test run tracker id. The constructor turns on
 * automatic height.
 */
package com.oblavel.codebeamer.wiki.plugins.command;

public class TestRunsByConfigurationCommand extends AbstractTestManagementCommand {
	private Integer configurationStatusId;
	private String configurationName;
	/**
	 * Stored unparsed; this class checks neither the format nor the order of the two dates.
	 */
	private String testRunFromDate;
	private String testRunToDate;
	private Integer testRunTrackerId;

	public TestRunsByConfigurationCommand() {
		super();

		// Called after super(), so it takes precedence over any height setting made by the base
		// constructor.
		setAutoHeight(true);
	}

	public Integer getConfigurationStatusId() {
		return configurationStatusId;
	}

	public void setConfigurationStatusId(Integer configurationStatusId) {
		this.configurationStatusId = configurationStatusId;
	}

	public String getConfigurationName() {
		return configurationName;
	}

	public void setConfigurationName(String configurationName) {
		this.configurationName = configurationName;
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

	public Integer getTestRunTrackerId() {
		return testRunTrackerId;
	}

	public void setTestRunTrackerId(Integer testRunTrackerId) {
		this.testRunTrackerId = testRunTrackerId;
	}

}
