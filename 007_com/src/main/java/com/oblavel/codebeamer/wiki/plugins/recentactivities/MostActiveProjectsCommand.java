package com.oblavel.codebeamer.wiki.plugins.recentactivities;

import java.util.List;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

/**
 * Parameters of the most active projects list: the projects compared (none: all the user sees) in
 * the period.
 */
public class MostActiveProjectsCommand extends AbstractTimeIntervalDisplayOptionCommand {

	/**
	 * Null or empty compares every project findAll returns for the user.
	 */
	private List<Integer> projectId;

	public List<Integer> getProjectId() {
		return projectId;
	}

	public void setProjectId(List<Integer> projectId) {
		this.projectId = projectId;
	}
}
