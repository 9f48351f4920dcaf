package com.oblavel.codebeamer.wiki.plugins.recentactivities;

import java.util.List;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

/**
 * Parameters of the project activity trends chart: the projects whose activities are counted per
 * period.
 */
public class ProjectActivityTrendsCommand extends AbstractTimeIntervalDisplayOptionCommand {

	/**
	 * Null or empty counts the activities of all projects the user can see.
	 */
	private List<Integer> projectId;

	public List<Integer> getProjectId() {
		return projectId;
	}

	public void setProjectId(List<Integer> projectId) {
		this.projectId = projectId;
	}
}
