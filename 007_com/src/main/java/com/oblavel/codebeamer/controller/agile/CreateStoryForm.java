package com.oblavel.codebeamer.controller.agile;

/**
 * Form to create a story on the planner: the release, status and grouping it is created in, its
 * summary and description, and the upload conversation of its attachments.
 */
public class CreateStoryForm {

	/**
	 * All ids are Integers, so a missing parameter leaves null rather than zero; check before
	 * unboxing.
	 */
	private Integer releaseId;
	private Integer statusId;
	private Integer groupById;
	private Integer roleId;
	private String summary;
	private String description;
	/**
	 * Stays null when no upload conversation is sent with the form.
	 */
	private String uploadConversationId;

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	public Integer getStatusId() {
		return statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public Integer getGroupById() {
		return groupById;
	}

	public void setGroupById(Integer groupById) {
		this.groupById = groupById;
	}

	public Integer getRoleId() {
		return roleId;
	}

	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUploadConversationId() {
		return uploadConversationId;
	}

	public void setUploadConversationId(String uploadConversationId) {
		this.uploadConversationId = uploadConversationId;
	}
}
