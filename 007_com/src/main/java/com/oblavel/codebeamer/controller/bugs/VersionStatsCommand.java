package com.oblavel.codebeamer.controller.bugs;

/**
 * Request parameters of the release (version) statistics page: the release (task_id), the page mode,
 * the primary filters (main type and status) and the group filters (status, assignee, priority,
 * type, project, team, open or closed) that narrow the listed items.
 */
public class VersionStatsCommand {

	// the release
	private Integer task_id;
	/**
	 * Null when no mode is given; readers have to pick a default themselves.
	 */
	private VersionStatsController.Mode mode;
	private boolean export;
	/**
	 * The filters stay null when they are not sent in the request.
	 */
	private String mainTypeFilter;
	private String mainStatusFilter;
	private String status;
	private String assignedTo;
	private String priority;
	private String type;
	private String project;
	/**
	 * The team filter alone is an Integer id; the other group filters are kept as strings.
	 */
	private Integer team;
	// "true", "false" or "merged" (both)
	private String open;

	public Integer getTask_id() {
		return task_id;
	}

	public void setTask_id(Integer task_id) {
		this.task_id = task_id;
	}

	public VersionStatsController.Mode getMode() {
		return mode;
	}

	public void setMode(VersionStatsController.Mode mode) {
		this.mode = mode;
	}

	public boolean isExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export = export;
	}

	public String getMainTypeFilter() {
		return mainTypeFilter;
	}

	public void setMainTypeFilter(String mainTypeFilter) {
		this.mainTypeFilter = mainTypeFilter;
	}

	public String getMainStatusFilter() {
		return mainStatusFilter;
	}

	public void setMainStatusFilter(String mainStatusFilter) {
		this.mainStatusFilter = mainStatusFilter;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public Integer getTeam() {
		return team;
	}

	public void setTeam(Integer team) {
		this.team = team;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	/**
	 * @return the release, which is the task_id parameter
	 */
	public Integer getReleaseId() {
		// The same value as getTask_id: setTask_id changes both, as there is no separate release
		// field.
		return task_id;
	}
}
