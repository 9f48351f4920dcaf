package com.oblavel.codebeamer.controller.form;

/**
 * Form to approve or reject a revision of an artifact in an approval step. A non-empty
 * "approved" value means approving, an empty one rejecting.
 */
public class ApproveArtifactForm {

	/**
	 * All ids are Integers, so missing ones stay null; check before unboxing.
	 */
	private Integer artifactId;
	private Integer approvalStepId;
	/**
	 * The revision being decided on, so the decision is tied to that revision.
	 */
	private Integer revision;
	private String approved;
	private String comment;
	// where to go after the decision
	private String forwardUrl;

	public Integer getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(Integer artifactId) {
		this.artifactId = artifactId;
	}

	public Integer getApprovalStepId() {
		return approvalStepId;
	}

	public void setApprovalStepId(Integer approvalStepId) {
		this.approvalStepId = approvalStepId;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public String getApproved() {
		return approved;
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getForwardUrl() {
		return forwardUrl;
	}

	public void setForwardUrl(String forwardUrl) {
		this.forwardUrl = forwardUrl;
	}
}
