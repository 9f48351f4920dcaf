package com.oblavel.codebeamer.controller.dashboard;

import java.util.HashMap;

/**
 * Request data shared by adding and updating a widget: the dashboard and its context (project
 * or tracker), the widget title, color, header visibility and parameters.
 */
public class AddUpdateWidgetCommand {

	private Integer dashboardId;
	private Integer projectId;
	private Integer trackerId;
	private String title;
	private String color;
	/**
	 * A primitive, so the header is shown unless headerHidden is explicitly true.
	 */
	private boolean headerHidden;
	/**
	 * Starts as an empty map, so bound parameters can be added without a null check;
	 * setParams(null) would undo that.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

	public Integer getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(Integer dashboardId) {
		this.dashboardId = dashboardId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isHeaderHidden() {
		return headerHidden;
	}

	public void setHeaderHidden(boolean headerHidden) {
		this.headerHidden = headerHidden;
	}

	/**
	 * Returns the live map, not a copy; changes made by the caller show up here.
	 */
	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}
}
