package com.oblavel.codebeamer.controller.scm.codereview;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Request of the code review actions: the entity (type and id) whose comments hold the reviews, the review to
 * submit, and for loading, the comment id after which the reviews are wanted.
 */
public class CodeReviewCommand {

	private Integer entityTypeId;
	private Integer entityId;
	private Integer fromCommentId;
	/**
	 * Created up front so nested properties such as review.comment can be bound without a null
	 * review. setReview(null) undoes this.
	 */
	private CodeReviewComment review = new CodeReviewComment();

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public Integer getFromCommentId() {
		return fromCommentId;
	}

	public void setFromCommentId(Integer fromCommentId) {
		this.fromCommentId = fromCommentId;
	}

	public CodeReviewComment getReview() {
		return review;
	}

	public void setReview(CodeReviewComment review) {
		this.review = review;
	}

	@Override
	public String toString() {
		// Prints the nested review through its own toString.
		return ToStringBuilder.reflectionToString(this);
	}
}
