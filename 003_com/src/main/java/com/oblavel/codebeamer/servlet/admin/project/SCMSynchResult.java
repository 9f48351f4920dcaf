/*
 * Immutable holder that pairs the cause of a project event (project creation, SCM synchronization
 * or build) with its success flag, captured output text, whether an SCM repository exists and a
 * ProjectSynchState. All values are set in the constructor, and the class offers no setters.
 */
package com.oblavel.codebeamer.servlet.admin.project;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Simple data holder for the results of various project events.
 */
public class SCMSynchResult {

	/**
	 * Cause of a SCMSynchResult.
	 */
	public enum CAUSE {
		PROJECT_CREATION, SCM_SYNCHRONIZATION, BUILD
	};

	private CAUSE cause;
	private boolean success;
	private String out;
	private boolean hasSCMRepository;
	private ProjectSynchState projectSynchState;

	public SCMSynchResult(CAUSE type, boolean success, String out, boolean hasSCMRepository, ProjectSynchState projectSynchState) {
		super();
		this.success = success;
		this.out = out;
		this.hasSCMRepository = hasSCMRepository;
		this.projectSynchState = projectSynchState;
		// The constructor's type parameter is stored as the cause.
		cause = type;
	}

	public CAUSE getCause() {
		return cause;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getOut() {
		return out;
	}

	public boolean isHasSCMRepository() {
		return hasSCMRepository;
	}

	public ProjectSynchState getProjectSynchState() {
		return projectSynchState;
	}

	@Override
	public String toString() {
		// Reflection-based output lists every field, so a newly added field appears in log text
		// without changing this method.
		return ReflectionToStringBuilder.toString(this);
	}
}
