/*
 * Request form for generating release notes, holding the version id bound as task_id, a template
 * path, a sprint selector and a known-issues flag.
 */
package com.oblavel.codebeamer.controller.form;

public class GenerateReleaseNotesForm {

	private Integer task_id;
	/**
	 * Defaults to the plain-text release notes template unless a request sets another path.
	 */
	private String type = "release-notes/plain-text.vm";
	private String sprintSelector;
	private Boolean knownIssues = false;

	public Integer getTask_id() {
		return task_id;
	}
	public void setTask_id(Integer versionId) {
		task_id = versionId;
	}
	public String getType() {
		return type;
	}
	public void setType(String templateName) {
		type = templateName;
	}
	public String getSprintSelector() {
		return sprintSelector;
	}
	public void setSprintSelector(String sprintSelector) {
		this.sprintSelector = sprintSelector;
	}
	public Boolean isKnownIssues() {
		return knownIssues;
	}
	public void setKnownIssues(Boolean knownIssues) {
		this.knownIssues = knownIssues;
	}

}
