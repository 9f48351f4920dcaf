/*
 * Tracks one repository synchronization run: the user who asked for it, when the state object was
 * created, and four progress monitors, one per stage. The monitors are built with the object and
 * handed out by reference, so callers update stage progress in place. getSubTasks gives the stages
 * in a fixed order. Only the user can be replaced after construction.
 */
package com.oblavel.codebeamer.manager.scm.jobs;

import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * a DTO object to collect the state of a repository synchronization
 */
public class RepositorySynchState {

	private UserDto user;
	//the time when this Task was created
	private Date startDate = new Date();

	/**
	 * Each monitor is created up front and labelled with its field name, so none of the four
	 * getters ever returns null.
	 */
	private ProgressMonitor CreateRepositoryAndImportDump = new ProgressMonitor("CreateRepositoryAndImportDump");
	private ProgressMonitor SCMCheckout = new ProgressMonitor("SCMCheckout");
	private ProgressMonitor ReadingSCMHistory = new ProgressMonitor("ReadingSCMHistory");
	private ProgressMonitor ImportAndParse = new ProgressMonitor("ImportAndParse");

	/**
	 * creates a DTO object
	 */
	public RepositorySynchState() {
	}

	public ProgressMonitor getCreateRepositoryAndImportDump() {
		return CreateRepositoryAndImportDump;
	}

	public ProgressMonitor getSCMCheckout() {
		return SCMCheckout;
	}

	public ProgressMonitor getReadingSCMHistory() {
		return ReadingSCMHistory;
	}

	public ProgressMonitor getImportAndParse() {
		return ImportAndParse;
	}

	public List<ProgressMonitor> getSubTasks() {
		// The order is create/import dump, checkout, read history, import and parse. Arrays.asList
		// returns a fixed-size list, so add or remove on it throws UnsupportedOperationException.
		return Arrays.asList(CreateRepositoryAndImportDump, SCMCheckout, ReadingSCMHistory, ImportAndParse);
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
	public String toString(){
		// The reflection-based output includes the user, the start date and all four monitors.
		return ReflectionToStringBuilder.toString(this);
	}
}
