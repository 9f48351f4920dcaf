package com.oblavel.codebeamer.controller.form;

/**
 * Basic properties of a project as edited on the project settings page.
 */
public class EditProjectForm {

	private Integer projectId;
	private String name;
	private String keyName;
	private String category;
	/**
	 * Dates are kept as text as entered; this class neither parses them nor compares start with
	 * end.
	 */
	private String startDate;
	private String endDate;
	// the upload conversation holding a new project icon
	private String uploadConversationId;

	/**
	 * Leaves every field null.
	 */
	public EditProjectForm() {
	}

	/**
	 * Only the project id is set; the other fields stay null until bound.
	 */
	public EditProjectForm(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getUploadConversationId() {
		return uploadConversationId;
	}

	public void setUploadConversationId(String uploadConversationId) {
		this.uploadConversationId = uploadConversationId;
	}
}
