package com.oblavel.codebeamer.wicket.pages.diffviewer;

import java.io.Serializable;
import java.util.Date;

/**
 * A revision offered by the diff viewer: its revision id, and when, by whom and with what comment
 * it was made (unknown when built from the revision id only). Revisions are equal if their ids are.
 */
@SuppressWarnings("serial")
public class RevisionInfo implements Serializable {

	private final String revision;
	private final Date changeDate;
	private final String comment;
	private final String changedBy;

	/**
	 * Only the id is known; date, comment and author stay null.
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

	/**
	 * Only the revision id is compared, so a bare-id instance equals a fully described one with
	 * the same id; hashCode uses the same field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RevisionInfo)) {
			return false;
		}
		String other = ((RevisionInfo) obj).revision;
		return revision == null ? other == null : revision.equals(other);
	}

	@Override
	public int hashCode() {
		return revision == null ? 0 : revision.hashCode();
	}

	@Override
	public String toString() {
		// Returns the bare id, or null when built without one.
		return revision;
	}
}
