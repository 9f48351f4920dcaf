/*
 * Does the same flattening for wiki page attachment groups. Each revision's artifact is cast to
 * ArtifactDto before its display URL is built, and results follow group order.
 */
package com.oblavel.codebeamer.controller.wysiwyg;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class WikiPageAttachmentRetriever implements AttachmentRetriever<ArtifactAttachmentGroup, ArtifactRevision> {

	@Override
	public List<Attachment> getAttachments(List<ArtifactAttachmentGroup> attachmentGroups) {
		List<Attachment> results = new ArrayList<>();

		// The group list must be non-null, since it is iterated without a check.
		for (ArtifactAttachmentGroup attachmentGroup : attachmentGroups) {
			// Null or empty attachment lists are skipped through CollectionUtils, so such groups
			// add nothing.
			if (CollectionUtils.isNotEmpty(attachmentGroup.getAttachments())) {
				for (ArtifactRevision artifactRevision : attachmentGroup.getAttachments()) {
					results.add(convertAttachment(artifactRevision));
				}
			}
		}

		return results;
	}

	@Override
	public Attachment convertAttachment(ArtifactRevision dto) {
		// getDto() must return an ArtifactDto or this cast throws; id 7 then yields buildUrl("7")
		// + "?artifact_id=7".
		ArtifactDto artifact = (ArtifactDto) dto.getDto();
		return new Attachment(artifact, DisplayDocument.buildUrl(String.valueOf(artifact.getId())) + "?artifact_id=" + artifact.getId(), dto.getName(),
				dto.getInterwikiLinkWithoutVersion(), false);
	}
}
