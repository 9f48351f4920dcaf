/*
 * Holds the comment form state for a tracker item: item id, comment text and format, an optional
 * existing comment id, a reply flag and role visibility. The comment id names the comment being
 * edited when reply is false, and the comment being answered when reply is true.
 */
package com.oblavel.codebeamer.servlet.bugs.controller;

public class AddCommentCommand {
	
	private Integer task_id;
	private String comment;
	private Integer comment_id;
	// wiki description format
	private String format = "W";
	private CommentVisibilityForm visibilityForm = new CommentVisibilityForm();
	private boolean reply = false;

	public Integer getTask_id() {
		return task_id;
	}
	public void setTask_id( Integer task_id ) {
		this.task_id = task_id;
	}
	public String getComment() {
		return comment;
	}
	public void setComment( String comment ) {
		this.comment = comment;
	}
	public Integer getComment_id() {
		return comment_id;
	}
	public void setComment_id( Integer comment_id ) {
		this.comment_id = comment_id;
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	public CommentVisibilityForm getVisibilityForm() {
		return visibilityForm;
	}
	
	/**
	 * Replacing the sub-form discards any role choices or selected role already loaded into it.
	 */
	public void setVisibilityForm(CommentVisibilityForm visibilityForm) {
		this.visibilityForm = visibilityForm;
	}	
	
	public boolean isReply() {
		return reply;
	}
	public void setReply(boolean reply) {
		this.reply = reply;
	}

}
