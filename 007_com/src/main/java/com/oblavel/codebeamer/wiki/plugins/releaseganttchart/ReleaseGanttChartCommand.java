/*
 * Holds the settings for one release Gantt chart: which releases to draw, the chart height, a
 * dynamic flag and a tracker-type filter, each starting from a default until set.
 */
package com.oblavel.codebeamer.wiki.plugins.releaseganttchart;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import java.util.Collections;
import java.util.List;

public class ReleaseGanttChartCommand extends AbstractWikiPluginCommand {

	/**
	 * Starts as an immutable empty list, so callers must replace it instead of adding to it.
	 */
	private List<Integer> releaseIds = Collections.emptyList();
	private Integer height = new Integer(350);
	private boolean dynamic = false;
	/**
	 * Defaults to the toString text of the DEFAULT filter constant.
	 */
	private String trackerTypes = ReleaseFilterByTrackerTypes.DEFAULT.toString();

	public List<Integer> getReleaseIds() {
		return releaseIds;
	}

	public void setReleaseIds(List<Integer> releaseIds) {
		this.releaseIds = releaseIds;
	}

	public Integer getHeight() {
		return height;
	}
	
	public void setHeight(Integer height) {
		this.height = height;
	}
	
	public boolean isDynamic() {
		return dynamic;
	}
	
	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getTrackerTypes() {
		return trackerTypes;
	}

	public void setTrackerTypes(String trackerTypes) {
		this.trackerTypes = trackerTypes;
	}
}
