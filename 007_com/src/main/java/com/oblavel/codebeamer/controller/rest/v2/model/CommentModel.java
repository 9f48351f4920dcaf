package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.CommentReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;
import com.oblavel.codebeamer.remoting.DescriptionFormat.Format;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * A comment of a tracker item with its attachments, creation and modification data.
 */
@Schema(name = "Comment")
public class CommentModel extends CommentReferenceModel {

	@Schema(description = "Version of a comment")
	private Integer version;

	/**
	 * The same field names as AbstractCommentModel, but this class extends CommentReferenceModel,
	 * not that class.
	 */
	@Schema(description = "Text of a comment")
	private String comment;

	@Schema(description = "Format of a comment")
	private Format commentFormat;

	/**
	 * Only a reference, not a full CommentModel, so a comment does not carry its parent's content.
	 */
	@Schema(description = "Parent comment of a comment")
	private CommentReferenceModel parent;

	/**
	 * Full attachment models, unlike the MultipartFile list that AbstractCommentModel takes for
	 * upload.
	 */
	@Schema(description = "Attachments of a comment")
	private List<AttachmentModel> attachments;

	@Schema(description = "Creation date of a comment")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date createdAt;

	@Schema(description = "Creator of a comment")
	private UserReferenceModel creator;

	@Schema(description = "Modification date of a comment")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date modifiedAt;

	@Schema(description = "Modifier of a comment")
	private UserReferenceModel modifier;

	/**
	 * Jackson builds it from id and name and then uses the setters; unlike AttachmentModel and
	 * ProjectModel there is no id-only constructor.
	 */
	@JsonCreator
	public CommentModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
		super(id, name);
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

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

	public CommentReferenceModel getParent() {
		return parent;
	}

	public void setParent(CommentReferenceModel parent) {
		this.parent = parent;
	}

	public List<AttachmentModel> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<AttachmentModel> attachments) {
		this.attachments = attachments;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public UserReferenceModel getCreator() {
		return creator;
	}

	public void setCreator(UserReferenceModel creator) {
		this.creator = creator;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public UserReferenceModel getModifier() {
		return modifier;
	}

	public void setModifier(UserReferenceModel modifier) {
		this.modifier = modifier;
	}
}
