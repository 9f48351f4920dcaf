package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.Collections;
import java.util.List;

/**
 * A comment on an artifact (revision) together with the attachments uploaded with it.
 */
public class ArtifactAttachmentGroup extends ArtifactRevision<ArtifactDto> {

	/**
	 * Shared immutable empty list, so the list is never null; a given list is kept, not copied.
	 */
	private List<ArtifactRevision<ArtifactDto>> attachments = Collections.emptyList();

	/**
	 * @param comment the comment that heads the group
	 * @param attachments the attachment revisions of the group, may be null
	 */
	public ArtifactAttachmentGroup(ArtifactRevision<ArtifactDto> comment, List<ArtifactRevision<ArtifactDto>> attachments) {
		super(comment);
		if (attachments != null) {
			this.attachments = attachments;
		}
	}

	public List<ArtifactRevision<ArtifactDto>> getAttachments() {
		return attachments;
	}
}
