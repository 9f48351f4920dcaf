package com.oblavel.codebeamer.controller.form;

/**
 * Form of the join or leave project page: the project, whether to join or to leave it, the comment of a join request
 * and the page to return to.
 */
public class JoinOrRemoveProjectMemberForm {

	private Integer targetProjectId;
	/**
	 * true to join, false to leave; a primitive, so an unbound value means leave.
	 */
	private boolean join;
	/**
	 * The comment and its format belong to a join request only.
	 */
	private String comment;
	private String commentFormat;
	private String referrer;

	public Integer getTargetProjectId() {
		return targetProjectId;
	}

	public void setTargetProjectId(Integer targetProjectId) {
		this.targetProjectId = targetProjectId;
	}

	public boolean isJoin() {
		return join;
	}

	public void setJoin(boolean join) {
		this.join = join;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCommentFormat() {
		return commentFormat;
	}

	public void setCommentFormat(String commentFormat) {
		this.commentFormat = commentFormat;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
}
