package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;

/**
 * Form to comment a pull request. The comment object exists from the start, so the page can
 * bind its properties directly.
 */
public class AddPullRequestCommentForm {

	private TrackerItemCommentDto comment = new TrackerItemCommentDto();

	public TrackerItemCommentDto getComment() {
		return comment;
	}

	/**
	 * Passing null removes the preset object, and getComment then returns null.
	 */
	public void setComment(TrackerItemCommentDto comment) {
		this.comment = comment;
	}
}
