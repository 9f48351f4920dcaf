package com.oblavel.codebeamer.wiki.plugins.command;

import java.util.List;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractDisplayOptionCommand;

/**
 * Base of the test management chart commands: the project whose default test trackers are used,
 * or the test set trackers (ids) to use instead, and what is shown: "chart", "table" or "both".
 */
public abstract class AbstractTestManagementCommand extends AbstractDisplayOptionCommand {

	private Integer projectId;

	/**
	 * These trackers are used instead of the project's default test trackers.
	 */
	private List<Integer> trackerId;

	/**
	 * Starts as "chart". The setter does not check the value, so any string or null can be set.
	 */
	private String display = "chart";

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public List<Integer> getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(List<Integer> trackerId) {
		this.trackerId = trackerId;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}
}
