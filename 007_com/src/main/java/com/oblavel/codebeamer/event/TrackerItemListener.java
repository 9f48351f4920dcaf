/*
 * Callbacks for tracker item changes, escalation and attachment changes. The four core methods
 * must be implemented, while the escalation and attachment methods default to empty bodies, so
 * implementers override only those they need.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;

import java.util.List;

/**
 * WARNING!! published events are global, use them very carefully!!!
 */
public interface TrackerItemListener extends EventListener {
	/**
	 * The four core callbacks share one event type: a TrackerItemDto source, a TrackerItemDto
	 * secondary source and ActionData as data.
	 */
	void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException;
	void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException;
	void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException;
	void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException;
	default void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException {
	}
	/**
	 * Attachment add and update events use a TrackerItemAttachmentGroup source with a list of
	 * AccessPermissionDto, whereas removal uses the TrackerItemDto with a list of ArtifactDto.
	 */
	default void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
	}
	default void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
	}
	default void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
	}
}
