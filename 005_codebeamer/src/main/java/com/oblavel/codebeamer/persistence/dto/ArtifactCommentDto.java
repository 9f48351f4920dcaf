/*
 * Represents a comment on an artifact that is stored as a child ArtifactDto, and converts in both
 * directions. The ArtifactDto constructor reads such a stored child back into a comment, and
 * toArtifact builds the child again. The parent artifact is used for links, for ordering and for
 * the project. A generated name with the "Comment-" prefix marks a comment without a file, so the
 * filename survives the round trip only when one was given.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import org.apache.commons.lang.StringUtils;

/**
 * A comment on an {@link ArtifactDto}.
 * It is stored as a child {@link ArtifactDto} of the commented artifact, named "Comment-%timestamp%"
 * unless it has an attached file.
 */
@Deprecated
public class ArtifactCommentDto extends AbstractCommentDto implements ReferableDto {

	private ArtifactDto artifact;
	private String mimeType;
	private String filename;
	private Long dataLength;

	public ArtifactCommentDto() {
		super();
	}

	/**
	 * Copies the comment-specific fields on top of what the superclass constructor copies; a null
	 * source leaves them all null.
	 */
	public ArtifactCommentDto(ArtifactCommentDto comment) {
		super(comment);
		if (comment != null) {
			this.artifact = comment.getArtifact();
			this.mimeType = comment.getMimeType();
			this.filename = comment.getFilename();
			this.dataLength = comment.getDataLength();
		}
	}

	public ArtifactCommentDto(ArtifactDto comment) {
		if (comment != null) {
			this.setId(comment.getId());
			this.setName(comment.getName());
			this.setDescription(comment.getDescription());
			this.setDescriptionFormat(comment.getDescriptionFormat());
			this.setSubmittedAt(comment.getCreatedAt());
			this.setSubmitter(comment.getOwner());
			this.setArtifact(comment.getParent());
			// A name such as "Comment-123" is the kind toArtifact generates, so it yields no
			// filename, while a name such as "spec.pdf" becomes the filename.
			this.setFilename(StringUtils.startsWith(comment.getName(), "Comment-") ? null : comment.getName());
			this.setMimeType(comment.getMimeType());
			this.setDataLength(comment.getFileSize());
		}
	}

	public ArtifactDto getArtifact() {
		return artifact;
	}

	public void setArtifact(ArtifactDto artifact) {
		this.artifact = artifact;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Long getDataLength() {
		return dataLength;
	}

	public void setDataLength(Long dataLength) {
		this.dataLength = dataLength;
	}

	@Override
	public String getShortDescription() {
		// Cuts the text to at most 64 characters, the last three being "..." when it was
		// shortened.
		return StringUtils.abbreviate(getDescription(), 64);
	}

	@Override
	public String getUrlLink() {
		return "/proj/doc/details.do?doc_id=" + artifact.getId() + "&orgDitchnetTabPaneId=document-comments";
	}

	@Override
	public String getInterwikiLink() {
		return "[DOC:" + artifact.getId() + "] comment";
	}

	@Override
	public String getIconUrl() {
		return "/images/entity/artifactcomment.gif";
	}

	@Override
	public int compareTo(Object obj) {
		int result = -1;
		if(obj == this) {
			result = 0;
		} else if(obj instanceof ArtifactCommentDto) {
			ArtifactCommentDto other = (ArtifactCommentDto) obj;
			// Orders by commented artifact first, then by submission time, then by id. The date
			// and id arguments are swapped, which reverses the order those helpers give.
			if ((result = ArtifactDto.compareArtifacts(getArtifact(), other.getArtifact()))==0
					&& (result = compareDates(other.getSubmittedAt(), getSubmittedAt()))==0) {
				result = compareInteger(other.getId(), getId());
			}
		} else {
			result = super.compareTo(obj);
		}
		return result;
	}

	/**
	 * Converts this comment into a child document of the commented artifact.
	 */
	public ArtifactDto toArtifact() {
		// An empty or null filename gets a generated "Comment-" name with the current time in
		// milliseconds. The commented artifact must be set, since its project is read. Type id 13
		// is one that ArtifactDto lists among files and gives the comment icon.
		ArtifactDto result = new ArtifactDto(getId(), StringUtils.defaultIfEmpty(getFilename(), "Comment-" + System.currentTimeMillis()));
		result.setTypeId(13);
		result.setParent(getArtifact());
		result.setProject(getArtifact().getProject());
		result.setOwner(getSubmitter());
		result.setCreatedAt(getSubmittedAt());
		result.setDescription(getDescription());
		result.setDescriptionFormat(getDescriptionFormat());
		result.setMimeType(getMimeType());
		result.setFileSize(getDataLength());
		return result;
	}
}
