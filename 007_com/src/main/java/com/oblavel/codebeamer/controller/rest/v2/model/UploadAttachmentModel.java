package com.oblavel.codebeamer.controller.rest.v2.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Files uploaded as attachments (bound from a multipart request).
 */
@Schema(name = "UploadAttachment")
public class UploadAttachmentModel {

	/**
	 * Binding goes by property name, so this stays null when the multipart request has no
	 * attachments part.
	 */
	@Schema(description = "Files to attach")
	private List<MultipartFile> attachments;

	public List<MultipartFile> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<MultipartFile> attachments) {
		this.attachments = attachments;
	}
}
