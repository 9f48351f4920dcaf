/*
 * Holds one data point of a project trend chart: a date with counts of users, artifacts (total,
 * downloaded, new and edited), and successful and failed builds. Each value is set and read on its
 * own through plain accessors, with no checks or derived values.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

public class ChartProjectTrendDto implements BaseDto {

	private Date date;
	/**
	 * Each count is a boxed Long, so it stays null until set, and callers must handle null rather
	 * than assume zero.
	 */
	private Long users;
	private Long artifacts;
	private Long downloadedArtifacts;
	private Long newArtifacts;
	private Long editedArtifacts;
	private Long successfulBuilds;
	private Long failedBuilds;

	public Date getDate() {
		return date;
	}
	/**
	 * Stores the given Date reference itself, so later changes to that object show through
	 * getDate.
	 */
	public void setDate(Date dateObj) {
		this.date = dateObj;
	}

	public Long getUsers() {
		return users;
	}

	public void setUsers(Long users) {
		this.users = users;
	}

	public Long getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(Long artifacts) {
		this.artifacts = artifacts;
	}

	public Long getDownloadedArtifacts() {
		return downloadedArtifacts;
	}

	public void setDownloadedArtifacts(Long downloadedArtifacts) {
		this.downloadedArtifacts = downloadedArtifacts;
	}

	public Long getNewArtifacts() {
		return newArtifacts;
	}

	public void setNewArtifacts(Long newArtifacts) {
		this.newArtifacts = newArtifacts;
	}

	public Long getEditedArtifacts() {
		return editedArtifacts;
	}

	public void setEditedArtifacts(Long editedArtifacts) {
		this.editedArtifacts = editedArtifacts;
	}

	public Long getSuccessfulBuilds() {
		return successfulBuilds;
	}

	public void setSuccessfulBuilds(Long successfulBuilds) {
		this.successfulBuilds = successfulBuilds;
	}

	public Long getFailedBuilds() {
		return failedBuilds;
	}

	public void setFailedBuilds(Long failedBuilds) {
		this.failedBuilds = failedBuilds;
	}
}
