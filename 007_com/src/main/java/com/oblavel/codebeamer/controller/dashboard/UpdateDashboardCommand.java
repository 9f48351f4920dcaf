package com.oblavel.codebeamer.controller.dashboard;

/**
 * Request data for updating the name and description of a dashboard.
 */
public class UpdateDashboardCommand {

	/**
	 * The dashboard to update; the project and tracker ids give its context.
	 */
	private Integer dashboardId;
	/**
	 * Both context ids are Integers and stay null when not sent.
	 */
	private Integer projectId;
	private Integer trackerId;
	private String name;
	private String description;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
