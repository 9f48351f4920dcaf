/*
 * Serializable base form that holds a project id, two flow strings and two access flags. Each
 * value has a plain getter and setter. The two flow setters ignore null or whitespace-only input,
 * so after a non-blank value is set, that string never becomes blank again.
 */
package com.oblavel.codebeamer.flow.form;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractProjectForm implements Serializable {
	private String flowDef = "";
	private String flowForm = "";
	/**
	 * Stays -1 until setProjectId is called.
	 */
	private int projectId = -1;
	private boolean supportCommitOnlyWithTaskId = true;
	private boolean publicRead = false;

	public int getProjectId() {
		return projectId;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}

	public String getFlowDef() {
		return flowDef;
	}

	public void setFlowDef(String newFlowDef) {
		// trimToNull returns null for null, empty or whitespace-only input, so such input keeps
		// the current value. A non-blank value is stored untrimmed, so " a " stays " a ".
		if (StringUtils.trimToNull(newFlowDef) != null) {
			flowDef = newFlowDef;
		}
	}

	public String getFlowForm() {
		return flowForm;
	}

	public void setFlowForm(String newFlowForm) {
		if (StringUtils.trimToNull(newFlowForm) != null) {
			flowForm = newFlowForm;
		}
	}

	public void setPublicRead(boolean publicRead) {
		this.publicRead = publicRead;
	}

	public boolean isPublicRead() {
		return publicRead;
	}

	public boolean isSupportCommitOnlyWithTaskId() {
		return supportCommitOnlyWithTaskId;
	}

	public void setSupportCommitOnlyWithTaskId(boolean supportCommitOnlyWithTaskId) {
		this.supportCommitOnlyWithTaskId = supportCommitOnlyWithTaskId;
	}
}
