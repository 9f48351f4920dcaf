/*
 * Wraps an artifact that serves as the comment of a parent artifact, so it can be handled as a
 * comment. The ArtifactDto constructor maps artifact fields into the comment view, and toArtifact
 * maps them back. A name starting with "Comment-" marks a generated name and is not kept as a
 * filename. Links and ordering are based on the parent artifact.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import org.apache.commons.lang.StringUtils;

/**
 * Document/Artifact comment.
 * 
 * @deprecated this is a wrapper of an Artifact being a Comment of another (Parent) Artifact.
 */
@Deprecated
public class ArtifactCommentDto extends AbstractCommentDto implements ReferableDto {

	private ArtifactDto artifact;
	
	private String mimeType;
	
	private String filename;
	
	private Long dataLength;
	
	public ArtifactCommentDto() {
	}
	
	public ArtifactCommentDto(ArtifactCommentDto comment) {
	    super(comment);
	    if (comment != null) {
	        this.artifact = comment.getArtifact();
	        this.mimeType = comment.getMimeType();
	        this.filename = comment.getFilename();
	        this.dataLength = comment.getDataLength();
	    }
	}

	/**
	 * The parent artifact becomes the commented artifact. For example, a name of "Comment-123"
	 * leaves filename null, while "spec.pdf" becomes the filename.
	 */
	public ArtifactCommentDto(ArtifactDto comment) {
		if (comment != null) {
			setId(comment.getId());
			setName(comment.getName());
			setDescription(comment.getDescription());
			setDescriptionFormat(comment.getDescriptionFormat());
			setSubmittedAt(comment.getCreatedAt());
			setSubmitter(comment.getOwner());
			
			setArtifact(comment.getParent());
			setFilename(StringUtils.startsWith(comment.getName(), "Comment-") ? null : comment.getName());
			setMimeType(comment.getMimeType());
			setDataLength(comment.getFileSize());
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

	/**
	 * The commons-lang abbreviate call keeps the result at 64 characters or fewer, ellipsis
	 * included.
	 */
	public String getShortDescription() {
		return StringUtils.abbreviate(getDescription(), 64);
	}
	
	/**
	 * Both links point at the parent artifact's id, not at this comment's own id.
	 */
	public String getUrlLink() {
		return "/proj/doc/details.do?doc_id=" + artifact.getId() + "&orgDitchnetTabPaneId=document-comments";
	}
	
	public String getInterwikiLink() {
		return "[DOC:" + artifact.getId() + "] comment";
	}
	
	public String getIconUrl() {
		return "/images/entity/artifactcomment.gif";
	}
	
	/**
	 * Sorts by parent artifact, then newest submission first, then highest id first; the arguments
	 * are swapped to get descending order. Objects of other types are compared by the superclass.
	 */
	public int compareTo(Object obj) {
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof ArtifactCommentDto) {
			ArtifactCommentDto other = (ArtifactCommentDto) obj;
			if ((result = ArtifactDto.compareArtifacts(getArtifact(), other.getArtifact())) == 0) {
				if ((result = compareDates(other.getSubmittedAt(), getSubmittedAt())) == 0) {
					result = compareInteger(other.getId(), getId());
				}
			}
		} else {
			result = super.compareTo(obj);
		}
		return result;
	}
	
	/**
	 * Reverses the ArtifactDto constructor. An empty filename is replaced by "Comment-" plus the
	 * current milliseconds, which that constructor later turns back into a null filename. The
	 * project is copied from the parent artifact.
	 */
	public ArtifactDto toArtifact() {
		final ArtifactDto result = new ArtifactDto(getId(), StringUtils.defaultIfEmpty(getFilename(), "Comment-" + System.currentTimeMillis()));
		// artifact type of comments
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
