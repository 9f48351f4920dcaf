/*
 * Carries a tracker item used as the forum post for creating or updating a comment, on top of the
 * file upload form. A new post starts with its description format set to "W".
 */
package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.struts.UploadFileForm;

/**
 * Server-side form class for creating or updating a comment.
 */
public class CreateUpdateCommentForm extends UploadFileForm {
	private TrackerItemDto forumPost = new TrackerItemDto();
	
	public CreateUpdateCommentForm() {
		this.forumPost.setDescriptionFormat("W");
	}

	public TrackerItemDto getForumPost() {
		return forumPost;
	}

	public void setForumPost(TrackerItemDto forumPost) {
		this.forumPost = forumPost;
	}

}
