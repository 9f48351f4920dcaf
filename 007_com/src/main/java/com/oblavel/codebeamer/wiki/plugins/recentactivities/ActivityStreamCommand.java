package com.oblavel.codebeamer.wiki.plugins.recentactivities;

import java.util.List;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Parameters of the activity stream: the projects whose activities are listed and the title; with
 * ignoreInvalidEntitiesFilters, filters naming entities that do not exist (any more) are dropped
 * instead of failing.
 */
public class ActivityStreamCommand extends AbstractWikiPluginCommand {

	/**
	 * Protected and without a setter in this class; it defaults to false.
	 */
	protected boolean ignoreInvalidEntitiesFilters = false;

	/**
	 * Null or empty means every project the user can see.
	 */
	private List<Integer> projectId;
	private String title;

	public List<Integer> getProjectId() {
		return projectId;
	}

	public void setProjectId(List<Integer> projectId) {
		this.projectId = projectId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isIgnoreInvalidEntitiesFilters() {
		return ignoreInvalidEntitiesFilters;
	}
}
