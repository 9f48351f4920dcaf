package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto.ScmPullRequestStatus;

/**
 * Form to merge, reject, revoke or resend a pull request, with the comment to add.
 */
public class UpdatePullRequestForm {

	private Integer pullRequestId;
	// the status the pull request is to get
	private ScmPullRequestStatus status;
	private String comment;
	/**
	 * Not set by either constructor, so it stays null until setPullRequest is called.
	 */
	private ScmPullRequestDto pullRequest;

	public UpdatePullRequestForm() {
	}

	/**
	 * Sets only the id and the target status; the comment and the pull request stay null.
	 */
	public UpdatePullRequestForm(Integer pullRequestId, ScmPullRequestStatus status) {
		this.pullRequestId = pullRequestId;
		this.status = status;
	}

	public Integer getPullRequestId() {
		return pullRequestId;
	}

	public void setPullRequestId(Integer pullRequestId) {
		this.pullRequestId = pullRequestId;
	}

	public ScmPullRequestStatus getStatus() {
		return status;
	}

	public void setStatus(ScmPullRequestStatus status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public ScmPullRequestDto getPullRequest() {
		return pullRequest;
	}

	public void setPullRequest(ScmPullRequestDto pullRequest) {
		this.pullRequest = pullRequest;
	}
}
