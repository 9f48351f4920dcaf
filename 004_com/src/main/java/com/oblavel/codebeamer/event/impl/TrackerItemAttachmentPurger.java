package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * A workflow listener which removes attachments after certain workflow
 * transition of a Tracker item.
 * </p>
 */
public class TrackerItemAttachmentPurger extends DefaultWorkflowListener {

	/** The class logger */
	private static final Logger log = Logger.getLogger(TrackerItemAttachmentPurger.class);

	/**
	 * Returns the class logger
	 */
	@Override
	protected Logger getLogger() {
		return log;
	}

	/**
	 * Remove the attachments.
	 */
	@Override
	protected void afterTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event,
			WorkflowTransitionDto transition, TrackerItemDto subject) {
		// The base handling runs before any attachment is removed.
		super.afterTransition(event, transition, subject);
		try {
			// collect all attachments that have content
			List<? extends ArtifactDto> attachments = subject.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				List<ArtifactDto> obsolete = new ArrayList<ArtifactDto>(attachments.size());
				for (ArtifactDto attachment : attachments) {
					// Only attachments with a positive file size are removed. Entries with no size
					// or zero size remain.
					if (attachment.getFileSize() != null && attachment.getFileSize() > 0) {
						obsolete.add(attachment);
					}
				}

				// remove the attachments
				TrackerItemManager.getInstance().removeAttachments(event.getUser(), subject.getId(), obsolete, null);
			}
		} catch (Throwable ex) {
			// Failures are logged, never rethrown, so the transition itself is not rolled back.
			getLogger().error("afterTransition(" + transition + ", " + subject + ") failed", ex);
		}
	}
}
