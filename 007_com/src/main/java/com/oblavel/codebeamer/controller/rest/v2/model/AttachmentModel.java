package com.oblavel.codebeamer.controller.rest.v2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * An attachment (file) of a tracker item or comment. The uri is derived from the id, e.g.
 * /attachment/5.
 */
@Schema(name = "Attachment")
public class AttachmentModel extends AbstractReferenceModel {

	@Schema(description = "Version of an attachment")
	private Integer version;

	@Schema(description = "MD5 hash of the content of an attachment")
	private String md5;

	@Schema(description = "Size of an attachment in bytes")
	private Long size;

	@Schema(description = "Modification date of an attachment")
	@JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Date modifiedAt;

	@Schema(description = "Modifier of an attachment")
	private UserReferenceModel modifier;

	/**
	 * For when only the id is known; the name stays null.
	 */
	public AttachmentModel(Integer id) {
		this(id, null);
	}

	/**
	 * Jackson builds the model from id and name only; the other fields are filled through the
	 * setters.
	 */
	@JsonCreator
	public AttachmentModel(@JsonProperty("id") Integer id, @JsonProperty("name") String name) {
		// The uri is built from the id: id 5 gives /attachment/5, and a null id gives
		// /attachment/null.
		super(AttachmentModel.class, id, String.format("/attachment/%s", id), name);
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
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
