/*
 * Holds one project's activity counters for one date: members, artifacts in total and as read,
 * added or updated, builds split into successful and failed, forum posts and source-code commits.
 * The project is exposed through the ProjectAwareDto interface. Each member is a plain getter or
 * setter, so no relation between counters is enforced; successful plus failed builds need not
 * equal builds here.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import java.util.Date;

public class DailyProjectStatsDto implements ProjectAwareDto {
	/**
	 * Held by reference: getProject returns the same ProjectDto instance, so changes made through
	 * it are seen by every holder of this object.
	 */
	private ProjectDto project;
	private Date date;

	/**
	 * Counters are nullable Integer; an unset counter reads back as null rather than zero.
	 */
	private Integer members;
	private Integer artifacts;
	private Integer readArtifacts;
	private Integer addedArtifacts;
	private Integer updatedArtifacts;
	private Integer builds;
	private Integer successfulBuilds;
	private Integer failedfulBuilds;
	private Integer forumPosts;
	private Integer sourceCodeCommits;

	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getMembers() {
		return members;
	}

	public void setMembers(Integer members) {
		this.members = members;
	}

	public Integer getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(Integer artifacts) {
		this.artifacts = artifacts;
	}

	public Integer getReadArtifacts() {
		return readArtifacts;
	}

	public void setReadArtifacts(Integer readArtifacts) {
		this.readArtifacts = readArtifacts;
	}

	public Integer getAddedArtifacts() {
		return addedArtifacts;
	}

	/**
	 * The parameter is named addArtifacts but is stored in addedArtifacts, the field that
	 * getAddedArtifacts reads.
	 */
	public void setAddedArtifacts(Integer addArtifacts) {
		this.addedArtifacts = addArtifacts;
	}

	public Integer getUpdatedArtifacts() {
		return updatedArtifacts;
	}

	public void setUpdatedArtifacts(Integer updatedArtifacts) {
		this.updatedArtifacts = updatedArtifacts;
	}

	public Integer getBuilds() {
		return builds;
	}

	public void setBuilds(Integer builds) {
		this.builds = builds;
	}

	public Integer getSuccessfulBuilds() {
		return successfulBuilds;
	}

	public void setSuccessfulBuilds(Integer successfulBuilds) {
		this.successfulBuilds = successfulBuilds;
	}

	public Integer getFailedfulBuilds() {
		return failedfulBuilds;
	}

	public void setFailedfulBuilds(Integer failedfulBuilds) {
		this.failedfulBuilds = failedfulBuilds;
	}

	public Integer getForumPosts() {
		return forumPosts;
	}

	public void setForumPosts(Integer forumPosts) {
		this.forumPosts = forumPosts;
	}

	public Integer getSourceCodeCommits() {
		return sourceCodeCommits;
	}

	public void setSourceCodeCommits(Integer sourceCodeCommits) {
		this.sourceCodeCommits = sourceCodeCommits;
	}

}
