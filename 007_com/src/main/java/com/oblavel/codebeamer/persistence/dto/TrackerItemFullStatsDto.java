package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

/**
 * The item statistics of one tracker (or project, if grouped by project; the id), as read by the
 * tracker item statistics query: besides the counts, the items submitted by and assigned to the
 * viewing user, and when the items were last modified.
 */
public class TrackerItemFullStatsDto extends TrackerItemStatsDto {

	/**
	 * Boxed, so a value that was not read stays null rather than 0.
	 */
	private Integer submittedByUser;

	private Integer assignedToUser;

	private Date modifiedAt;

	public TrackerItemFullStatsDto() {
	}

	/**
	 * A copy of the other statistics; null gives empty statistics.
	 */
	public TrackerItemFullStatsDto(TrackerItemFullStatsDto other) {
		super(other);
		if (other != null) {
			// The id is copied here explicitly, in addition to what the superclass copy
			// constructor takes over.
			setId(other.getId());
			submittedByUser = other.submittedByUser;
			assignedToUser = other.assignedToUser;
			// The Date is shared with the other statistics, not copied.
			modifiedAt = other.modifiedAt;
		}
	}

	public Integer getSubmittedByUser() {
		return submittedByUser;
	}

	public void setSubmittedByUser(Integer submittedByUser) {
		this.submittedByUser = submittedByUser;
	}

	public Integer getAssignedToUser() {
		return assignedToUser;
	}

	public void setAssignedToUser(Integer assignedToUser) {
		this.assignedToUser = assignedToUser;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}
}
