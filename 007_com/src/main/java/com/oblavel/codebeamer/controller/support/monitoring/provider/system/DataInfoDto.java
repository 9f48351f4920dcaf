/*
 * Accumulates instance-wide data statistics, mostly object counts plus a creation time, as a
 * Jackson bean. Most counts have plain setters. Comment attachments, wiki pages and dashboards
 * also have add methods because DataInfoProvider folds several artifact type ids into each of
 * those totals, so they start at zero and grow with each matching row.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * Unknown properties are skipped on read, so stored JSON with extra fields still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataInfoDto implements BaseDto {

	private int projectCount;

	private int itemCount;

	private int userCount;

	private Date createdAt;

	private int artifactCount;

	private int commentAttachmentCount;

	private int userGroupCount;

	private int documentCount;
	
	private int wikiPageCount;

	private int dashboardCount;

	private int reportCount;

	private int roleCount;

	public DataInfoDto() {
	}
	
	/**
	 * Sets only four fields; every other count keeps its default 0 until a setter or add method
	 * runs.
	 */
	public DataInfoDto(int projectCount, int itemCount, int userCount, Date createdAt) {
		super();
		this.projectCount = projectCount;
		this.itemCount = itemCount;
		this.createdAt = createdAt;
		this.userCount = userCount;
	}

	public int getProjectCount() {
		return projectCount;
	}
	public void setProjectCount(int projectCount) {
		this.projectCount = projectCount;
	}
	public int getItemCount() {
		return itemCount;
	}
	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public void setArtifactCount(int artifactCount) {
		this.artifactCount = artifactCount;
	}

	public int getArtifactCount() {
		return artifactCount;
	}

	public int getCommentAttachmentCount() {
		return commentAttachmentCount;
	}

	public void setCommentAttachmentCount(int commentAttachmentCount) {
		this.commentAttachmentCount = commentAttachmentCount;
	}

	/**
	 * The Integer is unboxed, so a null count throws NullPointerException; repeated calls sum, so
	 * 4 then 3 adds 7 to the earlier value.
	 */
	public void addCommentAttachmentCount(Integer count) {
		this.commentAttachmentCount += count;
	}

	public void setUserGroupCount(int userGroupCount) {
		this.userGroupCount = userGroupCount;
	}

	public int getUserGroupCount() {
		return userGroupCount;
	}

	public void setDocumentCount(int documentCount) {
		this.documentCount = documentCount;
	}

	public int getDocumentCount() {
		return documentCount;
	}

	/**
	 * Adds to the running total rather than replacing it; calling setWikiPageCount afterwards
	 * discards what was summed.
	 */
	public void addWikiPageCount(int count) {
		this.wikiPageCount += count;
	}
	
	public int getWikiPageCount() {
		return wikiPageCount;
	}
	
	public void setWikiPageCount(int wikiPageCount) {
		this.wikiPageCount = wikiPageCount;
	}

	public void addDashboardCount(int count) {
		this.dashboardCount += count;
	}

	public int getDashboardCount() {
		return dashboardCount;
	}

	public void setDashboardCount(int dashboardCount) {
		this.dashboardCount = dashboardCount;
	}

	public void setReportCount(int reportCount) {
		this.reportCount = reportCount;
	}

	public int getReportCount() {
		return reportCount;
	}

	public void setRoleCount(int roleCount) {
		this.roleCount = roleCount;
	}

	public int getRoleCount() {
		return roleCount;
	}
}
