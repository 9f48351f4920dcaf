/*
 * Holds the progress of one synchronization run. It records who started it and when this state
 * object was created. Three ProgressMonitor stages, for SCM checkout, reading SCM history, and
 * import and parse, each start WAITING and are updated by the jobs as they go.
 */
package com.oblavel.codebeamer.servlet.admin.project;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Contains all the information for a synchronization in progress.
 */
public class ProjectSynchState {
	private UserDto user;
	/**
	 * Set once when the state is created, not when any stage starts.
	 */
	private Date startDate=new Date();
	private ProgressMonitor SCMCheckout = new ProgressMonitor();
	private ProgressMonitor ReadingSCMHistory = new ProgressMonitor();
	private ProgressMonitor ImportAndParse = new ProgressMonitor();

	public ProgressMonitor getSCMCheckout() {
		return SCMCheckout;
	}

	public ProgressMonitor getReadingSCMHistory() {
		return ReadingSCMHistory;
	}

	public ProgressMonitor getImportAndParse() {
		return ImportAndParse;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Date getStartDate() {
		return startDate;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
