/*
 * Holds the display options for a burn-down chart, using field defaults that turn on the burn-down
 * and ideal lines and leave velocity, new items and project calendar off. The getters are
 * annotated so that Jackson writes each option under its own property name. The no-arg constructor
 * and the setters let Jackson, or other callers, fill an instance field by field.
 */
package com.oblavel.codebeamer.controller.bugs.stats;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnDownDataSource;

import org.apache.commons.lang3.StringUtils;

public class BurnDownChartConfiguration {

	/**
	 * Used as the data source whenever the no-arg constructor runs or the full constructor gets a
	 * blank value.
	 */
	private String dataSource = BurnDownDataSource.ITEMS.getName();
	private boolean showBurnDown = true;
	private boolean showVelocity = false;
	private boolean showNew = false;
	private boolean showIdealLine = true;
	private boolean applyProjectCalendar = false;
	
	
	public BurnDownChartConfiguration() {
	}
	
	public BurnDownChartConfiguration(String dataSource, boolean showBurnDown,
			boolean showVelocity, boolean showNew, boolean showIdealLine,
			boolean applyProjectCalendar) {
		super();
		// Null, "" and whitespace-only input all fall back to the ITEMS name, so this constructor
		// never leaves the data source blank.
		if (StringUtils.isBlank(dataSource)) {
			this.dataSource = BurnDownDataSource.ITEMS.getName();
		} else {
			this.dataSource = dataSource;
		}
		this.showBurnDown = showBurnDown;
		this.showVelocity = showVelocity;
		this.showNew = showNew;
		this.showIdealLine = showIdealLine;
		this.applyProjectCalendar = applyProjectCalendar;
	}
	
	@JsonProperty("dataSource")
	public String getDataSource() {
		return dataSource;
	}
	
	/**
	 * Unlike the constructor, this stores the value as given, so a null or blank data source can
	 * reach getDataSource.
	 */
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	
	@JsonProperty("showBurnDown")
	public boolean isShowBurnDown() {
		return showBurnDown;
	}
	
	public void setShowBurnDown(boolean showBurnDown) {
		this.showBurnDown = showBurnDown;
	}
	
	@JsonProperty("showVelocity")
	public boolean isShowVelocity() {
		return showVelocity;
	}
	
	public void setShowVelocity(boolean showVelocity) {
		this.showVelocity = showVelocity;
	}
	
	@JsonProperty("showNew")
	public boolean isShowNew() {
		return showNew;
	}
	
	public void setShowNew(boolean showNew) {
		this.showNew = showNew;
	}
	
	@JsonProperty("showIdealLine")
	public boolean isShowIdealLine() {
		return showIdealLine;
	}
	
	public void setShowIdealLine(boolean showIdealLine) {
		this.showIdealLine = showIdealLine;
	}
	
	@JsonProperty("applyProjectCalendar")
	public boolean isApplyProjectCalendar() {
		return applyProjectCalendar;
	}
	
	public void setApplyProjectCalendar(boolean applyProjectCalendar) {
		this.applyProjectCalendar = applyProjectCalendar;
	}
}
