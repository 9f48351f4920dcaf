package com.oblavel.codebeamer.manager.scm.jobs;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/** this class contains all the data to make the decision and reaction on the result */
public class SCMSynchResult {

	/**
	 * Tells which operation produced this result. Like the other fields, it is set only through
	 * the constructor, as the class has no setters.
	 */
	private CAUSE cause;

	public enum CAUSE{
		PROJECT_CREATION,
		SCM_SYNCHRONIZATION,
		BUILD
	};
	//true if the operation succeeded
	private boolean success;
	//the output of the synchronization
	private String out;
	//a hint for the caller whether there is an SCM repository
	private boolean hasSCMRepository;
	//the result data
	private RepositorySynchState projectSynchState;

	/**
	 * The first argument becomes the cause, although it is named type.
	 */
	public SCMSynchResult(CAUSE type, boolean success, String out, boolean hasSCMRepository, RepositorySynchState projectSynchState) {
		this.success = success;
		this.out = out;
		this.hasSCMRepository = hasSCMRepository;
		this.projectSynchState = projectSynchState;
		this.cause = type;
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

	public RepositorySynchState getProjectSynchState() {
		return projectSynchState;
	}


	@Override
	public String toString(){
		return ReflectionToStringBuilder.toString(this);
	}
}
