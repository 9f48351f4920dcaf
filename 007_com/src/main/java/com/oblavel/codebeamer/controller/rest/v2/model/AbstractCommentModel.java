package com.oblavel.codebeamer.controller.rest.v2.model;

import com.oblavel.codebeamer.remoting.DescriptionFormat.Format;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Fields of a comment posted or edited through the API (bound from a multipart request):
 * the comment text, its format and the attached files.
 */
@Schema(name = "AbstractComment")
public abstract class AbstractCommentModel {

	/**
	 * Text, format and attachments are independent; nothing here checks that a format comes with
	 * the text or that the attachments are non-empty.
	 */
	@Schema(description = "Text of a comment")
	private String comment;

	@Schema(description = "Format of a comment")
	private Format commentFormat;

	/**
	 * May be null as well as empty; no default list is set.
	 */
	@Schema(description = "Attachments of a comment")
	private List<MultipartFile> attachments;

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Format getCommentFormat() {
		return commentFormat;
	}

	public void setCommentFormat(Format commentFormat) {
		this.commentFormat = commentFormat;
	}

	public List<MultipartFile> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MultipartFile> attachments) {
		this.attachments = attachments;
	}
}
