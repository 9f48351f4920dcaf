/*
 * Carries one entry of an artifact's history: the artifact, its revision, operation id, comment
 * and comment format code, object size, status, owner and locking user. The acting user and the
 * time are not kept in fields of their own. They are mapped onto the inherited submitter and
 * submission date, so getUser and getSubmitter read and write the same value, as do getExecutedAt
 * and getSubmittedAt.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Represents one item in the History of an Artifact.
 */
@Deprecated
public class ArtifactHistoryEntryDto extends AbstractCommentDto {

	private ArtifactDto artifact;
	private Integer revision;
	private Integer operationId;
	private String comment;
	/**
	 * Starts as an empty string, and the setter never stores null, so the format is either empty
	 * or a single upper-case character.
	 */
	private String commentFormat = "";
	private Long objectLength; // the size of the artifact, file or file history in bytes
	private ArtifactStatusDto status;
	private UserDto owner;
	private UserDto lockedByUser;

	public ArtifactHistoryEntryDto() {
	}

	public ArtifactDto getArtifact() {
		return artifact;
	}

	public void setArtifact(final ArtifactDto artifact) {
		this.artifact = artifact;
	}

	public Integer getOperationId() {
		return operationId;
	}

	public void setOperationId(final Integer operationId) {
		this.operationId = operationId;
	}

	public UserDto getUser() {
		return getSubmitter();
	}

	public void setUser(final UserDto user) {
		setSubmitter(user);
	}

	public Date getExecutedAt() {
		return getSubmittedAt();
	}

	public void setExecutedAt(Date executedAt) {
		setSubmittedAt(executedAt);
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(final Integer revision) {
		this.revision = revision;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(final String comment) {
		this.comment = comment;
	}

	public String getCommentFormat() {
		return StringUtils.defaultString(commentFormat, "");
	}

	public void setCommentFormat(final String commentFormat) {
		// Trims the input, keeps only its first character and upper-cases it; null or blank input
		// becomes empty. Example: " wiki " is trimmed to "wiki", cut to "w" and stored as "W".
		this.commentFormat = StringUtils.defaultIfEmpty(StringUtils.left(StringUtils.trim(commentFormat), 1), "").toUpperCase();
	}

	public Long getObjectLength() {
		return objectLength;
	}

	public void setObjectLength(final Long objectLength) {
		this.objectLength = objectLength;
	}

	public ArtifactStatusDto getStatus() {
		return status;
	}

	public void setStatus(final ArtifactStatusDto status) {
		this.status = status;
	}

	public UserDto getOwner() {
		return owner;
	}

	public void setOwner(final UserDto owner) {
		this.owner = owner;
	}

	public UserDto getLockedByUser() {
		return lockedByUser;
	}

	public void setLockedByUser(final UserDto lockedByUser) {
		this.lockedByUser = lockedByUser;
	}
}
