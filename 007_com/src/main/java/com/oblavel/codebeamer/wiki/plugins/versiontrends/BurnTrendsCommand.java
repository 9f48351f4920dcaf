/*
 * Holds the burn trends plugin parameters on top of the inherited time-interval display options.
 * Each field has a plain getter and setter. trackerTypes is kept as a string and defaults to the
 * DEFAULT constant's name, which is the form ReleaseFilterByTrackerTypes.lookup matches.
 * dataSource defaults to the items data source. The legend is shown and the project calendar is
 * not applied unless these options are set.
 */
package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnDownDataSource;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

public class BurnTrendsCommand extends AbstractTimeIntervalDisplayOptionCommand {
	private Integer releaseId;
	private String team;
	private boolean disableLegend = false;
	private String trackerTypes = ReleaseFilterByTrackerTypes.DEFAULT.toString();
	private String dataSource = BurnDownDataSource.ITEMS.getName();
	private boolean applyProjectCalendar = false;

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public boolean isDisableLegend() {
		return disableLegend;
	}

	public void setDisableLegend(boolean disableLegend) {
		this.disableLegend = disableLegend;
	}

	public String getTrackerTypes() {
		return trackerTypes;
	}

	public void setTrackerTypes(String trackerTypes) {
		this.trackerTypes = trackerTypes;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public boolean isApplyProjectCalendar() {
		return applyProjectCalendar;
	}

	public void setApplyProjectCalendar(boolean applyProjectCalendar) {
		this.applyProjectCalendar = applyProjectCalendar;
	}
}
