/*
 * Workflow action that, after a transition, asks the repository manager to zip the files changed
 * for a tracker item and attaches that zip to the item. An existing attachment with the same name
 * is reused as the target. The managers are injected by Spring, and isApplicable limits the action
 * to tracker types. The temporary zip is deleted after the attach attempt, and any failure reaches
 * the workflow as an ActionWarning.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.ActionParam;
import com.oblavel.codebeamer.manager.workflow.ActionPredicate;
import com.oblavel.codebeamer.manager.workflow.ActionWarning;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Create a ZIP-file from the changed files of a tracker item and attach it to the item.
 */
@WorkflowAction(value = "scmChangeFileZipper", iconUrl = "/images/cvs_view.gif")
public class ScmChangeFileZipper {

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@ActionPredicate
	public boolean isApplicable(TrackerTypeDto type) {
		// The action is offered only for types that TrackerTypeDto.isTrackerType accepts.
		return TrackerTypeDto.isTrackerType(type);
	}

	@ActionCall(WorkflowPhase.After)
	public void zipAndAttachChangedFiles(
			UserDto user,
			ArtifactDto context,
			TrackerItemDto item,
			@ActionParam(value="fileName", required = false, width=40) String zipFileName,
			ActionData<?> actionData) throws ActionWarning {
		try {
			File changedFilesZip = scmRepositoryManager.zipChangedFiles(item);
			// A null zip means there is nothing to attach, and the action ends without a warning.
			if (changedFilesZip != null) {
				if (StringUtils.isBlank(zipFileName)) {
					// For example, a key-and-id of "X-7" and a context named "Release" give
					// "X-7-Release.zip".
					zipFileName = item.getKeyAndId() + "-" + context.getName() + ".zip";
				}
				try {
					ArtifactDto existingArtifact = null;
					// The stream is built from the temporary file before the finally block deletes
					// that file.
					BinaryStreamDto zipStream = BinaryStreamDtoHelper.createFromFile(changedFilesZip, false, null);
					zipStream.setFileName(zipFileName);
					List<? extends ArtifactDto> attachments = item.getAttachments();
					if (attachments != null && attachments.size() > 0) {
						// Let's see if we already had this file...
						for (ArtifactDto attachment : attachments) {
							// A match needs isA(15) and an exact, case-sensitive name; the first
							// match wins.
							if (attachment.isA(15) && StringUtils.equals(attachment.getName(), zipStream.getFileName())) {
								// A clone of the match is handed on, not the entry in the item's
								// attachment list.
								existingArtifact = attachment.clone();
								break;
							}
						}
					}
					if (existingArtifact == null) {
						// With no match, a blank artifact is passed, so the zip is added as a
						// fresh attachment.
						existingArtifact = new ArtifactDto();
					}
					trackerItemManager.addAttachments(
							user,
							item.getId(),
							Collections.singletonList(new ArtifactPlusContent(existingArtifact, zipStream)),
							null,
							actionData);
				} finally {
					// Runs whether or not attaching succeeded, so temporary zips do not
					// accumulate.
					FileUtils.deleteQuietly(changedFilesZip);
				}
			}
		} catch(Throwable t) {
			// Any Throwable, errors included, is turned into a warning for the workflow.
			throw new ActionWarning(t);
		}
	}

}
