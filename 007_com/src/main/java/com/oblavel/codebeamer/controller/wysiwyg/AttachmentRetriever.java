/*
 * Contract for flattening attachment groups of type T into Attachment objects, with each revision
 * of type U turned into one Attachment by convertAttachment.
 */
package com.oblavel.codebeamer.controller.wysiwyg;

import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.List;

public interface AttachmentRetriever<T extends ArtifactRevision, U extends ArtifactRevision> {

	List<Attachment> getAttachments(List<T> attachmentGroups);

	Attachment convertAttachment(U revision);

}
