package com.oblavel.codebeamer.controller.support.shared;

/**
 * What the current user may do with a tracker item.
 */
public class TrackerItemPermissionsByUser {

	/**
	 * Every flag starts as false, so a permission that is never set counts as denied.
	 */
	private boolean allowedToSubmitNew;

	/**
	 * Viewing and adding comments are separate flags, so either one may be set without the other.
	 */
	private boolean allowedToViewComment;

	private boolean allowedToAddComment;

	private boolean allowedToViewAttachment;

	private boolean allowedToCreateAssociation;

	public boolean isAllowedToSubmitNew() {
		return allowedToSubmitNew;
	}

	public void setAllowedToSubmitNew(boolean allowedToSubmitNew) {
		this.allowedToSubmitNew = allowedToSubmitNew;
	}

	public boolean isAllowedToViewComment() {
		return allowedToViewComment;
	}

	public void setAllowedToViewComment(boolean allowedToViewComment) {
		this.allowedToViewComment = allowedToViewComment;
	}

	public boolean isAllowedToAddComment() {
		return allowedToAddComment;
	}

	public void setAllowedToAddComment(boolean allowedToAddComment) {
		this.allowedToAddComment = allowedToAddComment;
	}

	public boolean isAllowedToViewAttachment() {
		return allowedToViewAttachment;
	}

	public void setAllowedToViewAttachment(boolean allowedToViewAttachment) {
		this.allowedToViewAttachment = allowedToViewAttachment;
	}

	public boolean isAllowedToCreateAssociation() {
		return allowedToCreateAssociation;
	}

	public void setAllowedToCreateAssociation(boolean allowedToCreateAssociation) {
		this.allowedToCreateAssociation = allowedToCreateAssociation;
	}
}
