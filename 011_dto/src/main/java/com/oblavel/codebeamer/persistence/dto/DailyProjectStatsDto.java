/*
 * Carries one set of project activity counts for a given date: members, artifacts read, added and
 * updated, wiki pages, builds and their outcomes, forum posts and source commits. It is a plain
 * holder with no derived values, no defaults and no equality or ordering of its own.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;

import java.util.Date;

public class DailyProjectStatsDto implements ProjectAwareDto {
	/**
	 * Unlike the build types, the project is stored directly rather than derived from another
	 * object.
	 */
	private ProjectDto project;
	private Date date;
	/**
	 * Every counter is a boxed Integer and no getter substitutes a default, so null stays distinct
	 * from zero and callers doing arithmetic must check for it.
	 */
	private Integer members;
	private Integer artifacts;
	private Integer readArtifacts;
	private Integer addedArtifacts;
	private Integer updatedArtifacts;
	private Integer wikipages;
	private Integer builds;
	private Integer successfulBuilds;
	/**
	 * The accessor pair getFailedfulBuilds and setFailedfulBuilds follows this field name, so
	 * renaming it changes the bean property name as well.
	 */
	private Integer failedfulBuilds;
	private Integer forumPosts;
	private Integer sourceCodeCommits;

	@Override
	public ProjectDto getProject() {
		return this.project;
	}

	public void setProject(final ProjectDto project) {
		this.project = project;
	}

	public Date getDate() {
		return this.date;
	}

	public void setDate(final Date date) {
		this.date = date;
	}

	public Integer getMembers() {
		return this.members;
	}

	public void setMembers(final Integer members) {
		this.members = members;
	}

	public Integer getArtifacts() {
		return this.artifacts;
	}

	public void setArtifacts(final Integer artifacts) {
		this.artifacts = artifacts;
	}

	public Integer getReadArtifacts() {
		return this.readArtifacts;
	}

	public void setReadArtifacts(final Integer readArtifacts) {
		this.readArtifacts = readArtifacts;
	}

	public Integer getAddedArtifacts() {
		return this.addedArtifacts;
	}

	public void setAddedArtifacts(final Integer addArtifacts) {
		this.addedArtifacts = addArtifacts;
	}

	public Integer getUpdatedArtifacts() {
		return this.updatedArtifacts;
	}

	public void setUpdatedArtifacts(final Integer updatedArtifacts) {
		this.updatedArtifacts = updatedArtifacts;
	}

	public Integer getWikipages() {
		return this.wikipages;
	}

	public void setWikipages(final Integer wikipages) {
		this.wikipages = wikipages;
	}

	public Integer getBuilds() {
		return this.builds;
	}

	public void setBuilds(final Integer builds) {
		this.builds = builds;
	}

	public Integer getSuccessfulBuilds() {
		return this.successfulBuilds;
	}

	public void setSuccessfulBuilds(final Integer successfulBuilds) {
		this.successfulBuilds = successfulBuilds;
	}

	public Integer getFailedfulBuilds() {
		return this.failedfulBuilds;
	}

	public void setFailedfulBuilds(final Integer failedfulBuilds) {
		this.failedfulBuilds = failedfulBuilds;
	}

	public Integer getForumPosts() {
		return this.forumPosts;
	}

	public void setForumPosts(final Integer forumPosts) {
		this.forumPosts = forumPosts;
	}

	public Integer getSourceCodeCommits() {
		return this.sourceCodeCommits;
	}

	public void setSourceCodeCommits(final Integer sourceCodeCommits) {
		this.sourceCodeCommits = sourceCodeCommits;
	}

}
