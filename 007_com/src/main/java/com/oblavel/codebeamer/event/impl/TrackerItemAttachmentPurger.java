/*
 * After a workflow transition, removes every attachment of the tracker item whose file size is set
 * and greater than zero, acting as the event's user through TrackerItemManager. Attachments with a
 * null or zero size are left in place. Errors inside the try block are logged, not rethrown.
 */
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
 * Remove file attachments while transitioning a tracker item.
 */
public class TrackerItemAttachmentPurger extends DefaultWorkflowListener {
	private static final Logger log = Logger.getLogger(TrackerItemAttachmentPurger.class);
	
	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	public void afterTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event, WorkflowTransitionDto transition, TrackerItemDto trackerItem) {				
		super.afterTransition(event, transition, trackerItem);

		try {
			// Obtain list of attachments    						
			List<? extends ArtifactDto> attachments = trackerItem.getAttachments();
								
			if (attachments != null && attachments.size() > 0) {
				List<ArtifactDto> obsolete = new ArrayList<ArtifactDto>(attachments.size());
												
				for (ArtifactDto attachment : attachments) {
					// Entries with a null or zero size are skipped; the null check also avoids
					// unboxing a missing size.
					if (attachment.getFileSize() != null && attachment.getFileSize() > 0) {
						obsolete.add(attachment);
					}
				}
				
				// Called even if no attachment qualified, in which case obsolete is empty.
				TrackerItemManager.getInstance().removeAttachments(event.getUser(), trackerItem.getId(), obsolete, null);
			}
		} catch (Throwable t) {
			getLogger().error("afterTransition(" + transition + ", " + trackerItem + ") failed", t);
		}
	}
	
}
