/*
 * Holds the filter options for listing test cases by last run result: configuration ids, a release
 * id, a status filter and a build name.
 */
package com.oblavel.codebeamer.wiki.plugins.command;

import com.oblavel.codebeamer.utils.Common;

import java.util.List;

public class TestCasesByLastRunResultCommand extends AbstractTestManagementCommand {

	protected List<Integer> configurationId;
	private Integer releaseId;
	/**
	 * Kept as a name string defaulting to "all"; TestCaseStatus.lookup maps such a name back to
	 * its constant.
	 */
	private String statusFilter = TestCaseStatus.ALL.getName();
	private String build;

	public List<Integer> getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(List<Integer> configurationId) {
		this.configurationId = configurationId;
	}

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	public String getStatusFilter() {
		return statusFilter;
	}

	public void setStatusFilter(String statusFilter) {
		this.statusFilter = statusFilter;
	}

	/**
	 * Returns the stored build passed through Common.escapeIfHtml, not the raw value given to
	 * setBuild.
	 */
	public String getBuild() {
		return Common.escapeIfHtml(build);
	}

	public void setBuild(String build) {
		this.build = build;
	}
}
