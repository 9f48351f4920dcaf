package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import java.util.Date;

/**
 * The rating (or vote) a user (submitter) gave an entity (the id, of type typeId), with an optional comment.
 */
public class ObjectRatingDto extends IdentifiableDto {

	private Integer typeId;
	private UserDto submitter;
	/**
	 * Boxed; null means no rate was given.
	 */
	private Integer rate;
	private String comment;
	private Date submittedAt;
	private boolean canAddComment;
	private boolean ratingType;

	public ObjectRatingDto() {
	}

	/**
	 * The comment and submittedAt stay null, and both flags stay false.
	 */
	public ObjectRatingDto(Integer typeId, Integer entityId, UserDto submitter, Integer rate) {
		// The rated entity's id is passed to the superclass as this object's id, not as an id of
		// the rating.
		super(entityId);
		this.typeId = typeId;
		this.submitter = submitter;
		this.rate = rate;
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public UserDto getSubmitter() {
		return submitter;
	}

	public void setSubmitter(UserDto submitter) {
		this.submitter = submitter;
	}

	public Integer getRate() {
		return rate;
	}

	public void setRate(Integer rate) {
		this.rate = rate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public boolean isCanAddComment() {
		return canAddComment;
	}

	public void setCanAddComment(boolean canAddComment) {
		this.canAddComment = canAddComment;
	}

	public boolean isRatingType() {
		return ratingType;
	}

	public void setRatingType(boolean ratingType) {
		this.ratingType = ratingType;
	}
}
