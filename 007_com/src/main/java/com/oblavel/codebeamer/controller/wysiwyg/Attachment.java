/*
 * Holds one attachment as the WYSIWYG editor sees it: its artifact, a display URL, a name, an
 * interwiki link without version, and a new-attachment flag. Every field is set only in the
 * constructor and read back through getters.
 */
package com.oblavel.codebeamer.controller.wysiwyg;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

public class Attachment {

	private ArtifactDto dto;

	private String urlLink;

	private String name;

	private String interwikiLinkWithoutVersion;

	/**
	 * TrackerItemAttachmentRetriever and WikiPageAttachmentRetriever always pass false here.
	 */
	private boolean newAttachment;

	public Attachment(ArtifactDto dto, String urlLink, String name, String interwikiLinkWithoutVersion, boolean newAttachment) {
		this.dto = dto;
		this.urlLink = urlLink;
		this.name = name;
		this.interwikiLinkWithoutVersion = interwikiLinkWithoutVersion;
		this.newAttachment = newAttachment;
	}

	public ArtifactDto getDto() {
		return dto;
	}

	public String getUrlLink() {
		return urlLink;
	}

	public String getName() {
		return name;
	}

	public String getInterwikiLinkWithoutVersion() {
		return interwikiLinkWithoutVersion;
	}

	public boolean isNewAttachment() {
		return newAttachment;
	}
}
