package com.oblavel.codebeamer.controller.diffviewer;

import java.util.Date;

/**
 * One revision of a diffed content: its revision id, and (when known) when, why and by whom it
 * was made.
 */
public class RevisionInfo {

	/**
	 * All fields are final, so an instance never changes after construction.
	 */
	private final String revision;
	private final Date changeDate;
	private final String comment;
	private final String changedBy;

	/**
	 * Only the revision id is known.
	 */
	public RevisionInfo(String revision) {
		this(revision, null, null, null);
	}

	public RevisionInfo(String revision, Date changeDate, String comment, String changedBy) {
		this.revision = revision;
		this.changeDate = changeDate;
		this.comment = comment;
		this.changedBy = changedBy;
	}

	public String getRevision() {
		return revision;
	}

	public Date getChangeDate() {
		return changeDate;
	}

	public String getComment() {
		return comment;
	}

	public String getChangedBy() {
		return changedBy;
	}

	@Override
	public String toString() {
		// The comment is left out; the text carries only revision, date and author.
		return "RevisionInfo [revision=" + revision + ", changeDate=" + changeDate + ", changedBy=" + changedBy + "]";
	}
}
