package com.oblavel.codebeamer.wiki.plugins.issuecounttrends;

import java.util.List;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

/**
 * Parameters of the issue count trends chart: the trackers (by id, else those of the projects of the
 * given types, else by tag) whose created and resolved items are counted per period.
 */
public class IssueCountTrendsCommand extends AbstractTimeIntervalDisplayOptionCommand {

	/**
	 * projectId and trackerId are bound from comma separated ids by the editors
	 * IssueCountTrendsPlugin registers.
	 */
	private List<Integer> projectId;
	private List<Integer> trackerId;
	private List<String> tag;
	private List<String> types;
	/**
	 * Defaults to false when the parameter is not given.
	 */
	private boolean showHiddenTrackers;

	public List<Integer> getProjectId() {
		return projectId;
	}

	public void setProjectId(List<Integer> projectId) {
		this.projectId = projectId;
	}

	public List<Integer> getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(List<Integer> trackerId) {
		this.trackerId = trackerId;
	}

	public List<String> getTag() {
		return tag;
	}

	public void setTag(List<String> tag) {
		this.tag = tag;
	}

	public List<String> getTypes() {
		return types;
	}

	public void setTypes(List<String> types) {
		this.types = types;
	}

	public boolean isShowHiddenTrackers() {
		return showHiddenTrackers;
	}

	public void setShowHiddenTrackers(boolean showHiddenTrackers) {
		this.showHiddenTrackers = showHiddenTrackers;
	}
}
