package com.oblavel.codebeamer.controller.dashboard;

/**
 * Request data for adding a dashboard in a project or tracker context, under a parent.
 */
public class AddDashboardCommand {

	/**
	 * projectId and trackerId are independent Integers; this class does not require that exactly
	 * one of them is set.
	 */
	private Integer projectId;
	private Integer trackerId;
	/**
	 * Null when no parent is given.
	 */
	private Integer parent_id;
	private String name;
	private String description;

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

	public Integer getParent_id() {
		return parent_id;
	}

	public void setParent_id(Integer parent_id) {
		this.parent_id = parent_id;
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
