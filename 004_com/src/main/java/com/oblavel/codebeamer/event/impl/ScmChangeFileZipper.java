package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * A workflow listener add a ZIP attachment containing the committed sources of
 * SCM changesets after certain workflow transition of a Tracker item.
 * </p>
 */
public class ScmChangeFileZipper extends DefaultWorkflowListener {

	/** The class logger */
	private static final Logger log = Logger.getLogger(ScmChangeFileZipper.class);

	/**
	 * Returns the class logger
	 */
	@Override
	protected Logger getLogger() {
		return log;
	}

	/**
	 * Add the ZIP attachment post transition.
	 */
	protected void afterTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event,
			WorkflowTransitionDto transition, TrackerItemDto subject) {
		// The base class handling runs first. A failure below cannot undo it, because every
		// Throwable is caught and logged.
		super.afterTransition(event, transition, subject);
		try {
			// create the ZIP file
			File zipFile = ScmRepositoryManager.getInstance().zipChangedFiles(subject);
			// A null archive means there are no changed files to package, so no attachment is
			// added.
			if (zipFile == null) {
				return; // nothing to do
			}

			// add the archive as attachment
			try {
				// create an attachment data
				ArtifactDto attachment = null;
				BinaryStreamDto zipStream = BinaryStreamDtoHelper.createFromFile(zipFile, false, null);
				// The name is item key and id, a dash, and the transition name. Repeating the same
				// transition therefore produces the same name and targets the same attachment.
				zipStream.setFileName(subject.getKeyAndId() + "-" + transition.getName() + ".zip");
				List<? extends ArtifactDto> attachments = subject.getAttachments();
				if (attachments != null && attachments.size() > 0) {
					for (ArtifactDto attached : attachments) {
						// find the right attachment (type 15) by its file name
						if (attached.isA(15)
								&& StringUtils.equals(attached.getName(), zipStream.getFileName())) {
							// A clone of an existing attachment with the same name is passed on,
							// which makes the upload update it instead of adding a duplicate. The
							// clone leaves the item's own list untouched.
							attachment = attached.clone();
							break;
						}
					}
				}
				if (attachment == null) {
					// When no match is found, a blank artifact is passed so that a new attachment
					// is created.
					attachment = new ArtifactDto();
				}

				// add the attachment
				TrackerItemManager.getInstance().addAttachments(event.getUser(), subject.getId(),
						Collections.singletonList(new ArtifactPlusContent(attachment, zipStream)), null, null);
			} finally {
				// clean up
				FileUtils.deleteQuietly(zipFile);
			}
		} catch (Throwable ex) {
			// Throwable is caught so that any failure here never propagates out of the transition
			// handling.
			getLogger().error("afterTransition(" + transition + ", " + subject + ") failed", ex);
		}
	}
}
