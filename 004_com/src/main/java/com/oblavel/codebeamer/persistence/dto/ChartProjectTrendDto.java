/*
 * Holds one data point of a project trend chart: a Date and eight boxed Long counts. They cover
 * users, artifacts, wikipages, downloaded, new and edited artifacts, and successful and failed
 * builds. Every value is only stored and returned. Nothing totals the counts or checks one against
 * another, and any field left unset reads as null.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

public class ChartProjectTrendDto implements BaseDto {

	/**
	 * The same Date instance given to the setter is kept and returned; no copy is made, so
	 * mutating it from outside changes this point.
	 */
	private Date date;

	private Long users;

	/**
	 * Stored separately from newArtifacts and editedArtifacts; the class does not require this
	 * count to relate to either of them.
	 */
	private Long artifacts;

	private Long wikipages;

	private Long downloadedArtifacts;

	private Long newArtifacts;

	private Long editedArtifacts;

	/**
	 * Successful and failed builds are two independent counts with no total field, so a caller
	 * that needs the total must sum them and handle null in either.
	 */
	private Long successfulBuilds;

	private Long failedBuilds;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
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

	public Long getWikipages() {
		return wikipages;
	}

	public void setWikipages(Long wikipages) {
		this.wikipages = wikipages;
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
