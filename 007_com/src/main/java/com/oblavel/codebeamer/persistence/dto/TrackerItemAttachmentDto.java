/*
 * Extends an item comment with attachment file data: hotfix flag, MIME type, file name and length.
 * Instances come from the copying constructors or from cast, which reuses an existing attachment
 * and wraps any other comment. Only an attachment source brings its file fields along.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.List;

@Deprecated
public class TrackerItemAttachmentDto extends TrackerItemCommentDto {

	private boolean hotfix;

	private String mimeType;

	private String filename;

	private Long length;

	public TrackerItemAttachmentDto() {
	}

	public TrackerItemAttachmentDto(final TrackerItemCommentDto comment) {
		super(comment);
		if (comment instanceof TrackerItemAttachmentDto) {
			final TrackerItemAttachmentDto attachment = (TrackerItemAttachmentDto)comment;

			hotfix = attachment.isHotfix();
			filename = attachment.getFilename();
			mimeType = attachment.getMimeType();
			length = attachment.getLength();
		}
	}

	public TrackerItemAttachmentDto(final ReferenceDto<TrackerItemDto> ref, final ArtifactDto artifact, final List<AccessPermissionDto> permissions) {
		super(ref, artifact, permissions);

		// File name and length are taken only when the artifact has a file size; otherwise both
		// stay null.
		if (artifact != null && artifact.getFileSize() != null) {
			filename = artifact.getName();
			length = artifact.getFileSize();
		}
	}

	public static TrackerItemAttachmentDto cast(final TrackerItemCommentDto comment) {
		// Returns the same instance when it already is an attachment, so changes through the
		// result affect the argument; a null comment gives null.
		return (comment instanceof TrackerItemAttachmentDto) ? (TrackerItemAttachmentDto)comment : ((comment != null) ? new TrackerItemAttachmentDto(comment) : null);
	}

	public boolean isHotfix() {
		return hotfix;
	}

	public void setHotfix(final boolean hotfix) {
		this.hotfix = hotfix;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(final String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFilename() {
		return this.filename;
	}

	public void setFilename(final String filename) {
		this.filename = filename;
	}

	public Long getLength() {
		return length;
	}

	public void setLength(final Long length) {
		this.length = length;
	}

	@Override
	public String toString() {
		return super.toString() + " " + filename;
	}

}
