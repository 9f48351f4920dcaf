/*
 * Holds a Perforce revision reference made of a change set id and an optional file revision,
 * written as one string joined by "|" (e.g. "12|3"), or as just the change set id when there is no
 * file revision. parse splits such strings and toString and createRevisionString rebuild them, so
 * the two round-trip. Equality and hashing use both parts.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ChangeSetAndFileRevision {

	private static final String REVISION_SEPARATOR = "|";
	private static final String REVISION_PATTERN = "%s|%s";

	private String changeSetId;
	private String fileRevision;

	public static final String REVISION_SEPARATOR_ON_UI = "/";

	private ChangeSetAndFileRevision() {

	}

	/**
	 * A string without "|" counts as a bare change set id; null is not a change set.
	 */
	public static boolean isChangeSet(String rev) {

		if (rev == null) {
			return false;
		}

		return ! rev.contains(REVISION_SEPARATOR);
	}

	/**
	 * Rejects a null or empty change set id, while the file revision may be null.
	 */
	public ChangeSetAndFileRevision(String changeSetId, String fileRevision) {
		if(StringUtils.isEmpty(changeSetId)) {
			throw new IllegalArgumentException("Change set id cannot be null!");
		}
		this.changeSetId = changeSetId;
		this.fileRevision = fileRevision;
	}

	public String getChangeSetId() {
		return changeSetId;
	}

	public String getFileRevision() {
		return fileRevision;
	}

	@Override
	public String toString() {
		if(fileRevision == null) {
			return changeSetId;
		}

		return String.format(REVISION_PATTERN, changeSetId, fileRevision);
	}

	public static ChangeSetAndFileRevision parse(String revString) {

		ChangeSetAndFileRevision cs = new ChangeSetAndFileRevision();

		if (!StringUtils.isBlank(revString)) {
			// Splits at the first "|": "12|3" gives "12" and "3", while "12" gives "12" and an
			// empty file revision that is turned into null below. Blank input leaves both fields
			// null, which the public constructor would not allow.
			cs.changeSetId = StringUtils.substringBefore(revString, REVISION_SEPARATOR);
			cs.fileRevision = StringUtils.substringAfter(revString, REVISION_SEPARATOR);
			if(StringUtils.isBlank(cs.fileRevision))
				cs.fileRevision = null;
		}

		return cs;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ChangeSetAndFileRevision)) {
			return false;
		}
		ChangeSetAndFileRevision other = (ChangeSetAndFileRevision)obj;
		return Objects.equals(changeSetId, other.changeSetId)
				&& Objects.equals(fileRevision, other.fileRevision);
	}

	@Override
	public int hashCode() {
		return Objects.hash(changeSetId, fileRevision);
	}

	/**
	 * Throws IllegalArgumentException for a null or empty change set id; with a null file revision
	 * it returns just the id.
	 */
	public static String createRevisionString(String changeSetId, String fileRevision) {
		return new ChangeSetAndFileRevision(changeSetId, fileRevision).toString();
	}

}
