package com.oblavel.codebeamer.scm;

import java.util.Date;

/**
 * A project of an SCM repository (e.g. a Synergy project) with its status, owner and release.
 */
public class ScmProjectEntry {
	/**
	 * Plain holder without validation. Unlike ScmDirEntry, it is neither Serializable nor
	 * Comparable.
	 */
	private String name;
	private String status;
	private String owner;
	private String taskRelease;
	private Date date;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getTaskRelease() {
		return taskRelease;
	}

	public void setTaskRelease(String taskRelease) {
		this.taskRelease = taskRelease;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		// Unset fields print as "null" and the date is left out, e.g. "p1 [working, null, r2]".
		return name + " [" + status + ", " + owner + ", " + taskRelease + "]";
	}
}
