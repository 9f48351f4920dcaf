/*
 * Flattens tracker item attachment groups into a single Attachment list. It keeps group order and
 * converts each revision with a display URL built from its artifact id.
 */
package com.oblavel.codebeamer.controller.wysiwyg;

import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.servlet.docs.DisplayDocument;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TrackerItemAttachmentRetriever implements AttachmentRetriever<TrackerItemAttachmentGroup, TrackerItemAttachmentRevision> {

	@Override
	public List<Attachment> getAttachments(List<TrackerItemAttachmentGroup> attachmentGroups) {
		List<Attachment> results = new ArrayList<>();

		// A null group list yields an empty result, and groups without attachments add nothing.
		if (attachmentGroups != null) {
			for (TrackerItemAttachmentGroup attachmentGroup : attachmentGroups) {
				if (attachmentGroup.hasAttachments()) {
					for (TrackerItemAttachmentRevision trackerItemAttachmentRevision : attachmentGroup.getAttachments()) {
						results.add(convertAttachment(trackerItemAttachmentRevision));
					}
				}
			}
		}

		return results;
	}

	@Override
	public Attachment convertAttachment(TrackerItemAttachmentRevision dto) {
		// The URL is DisplayDocument.buildUrl of the id plus an artifact_id query, so id 42 gives
		// buildUrl("42") + "?artifact_id=42"; newAttachment is always false.
		return new Attachment(dto.getDto(), DisplayDocument.buildUrl(String.valueOf(dto.getDto().getId())) + "?artifact_id=" + dto.getDto().getId(),
				dto.getName(), dto.getInterwikiLinkWithoutVersion(), false);
	}
}
