/*
 * Carries the comment text next to the work item id that it inherits from
 * WorkItemIdAwareCommandParams.
 */
package com.oblavel.codebeamer.chatops;

public class AddCommentCommandParams extends WorkItemIdAwareCommandParams {

	private String comment;

	public AddCommentCommandParams() {
	}

	public AddCommentCommandParams(SlashCommandRequestData data) {
		super(data);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
