/*
 * Writes one debug log line per event for the artifact, project, tracker, tracker item and user
 * listener interfaces, using the handler name as prefix and a shared descriptor built by
 * getEventDescriptor. Both pre- and post-events are logged, and none of the handlers throws. Only
 * the event's phase, user, remote address and source are written; secondary sources and action
 * data are left out. Subclasses can override getEventDescriptor to change every line at once.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ProjectListener;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/** Simple listener that logs all incoming events */
public class LoggerListener implements ArtifactListener, ProjectListener, TrackerListener, TrackerItemListener, UserListener {

	/**
	 * Shared by all handlers and subclasses; lines appear only when this class's logger is at
	 * DEBUG level.
	 */
	protected static final Logger log = Logger.getLogger(LoggerListener.class);

	protected String getEventDescriptor(BaseEvent event) {
		return (event.isPreEvent()?"PRE ":"POST ") + event.getUser() + " [" + event.getRemoteAddress() + "] on " + event.getSource();
	}

	/**
	 * The user handlers take raw events, so the descriptor prints whatever source the user event
	 * carries.
	 */
	@Override
	public void userCreated(BaseEvent event) throws VetoException {
		log.debug("userCreated: " + getEventDescriptor(event));
	}

	@Override
	public void userUpdated(BaseEvent event) throws VetoException {
		log.debug("userUpdated: " + getEventDescriptor(event));
	}

	@Override
	public void userDeleted(BaseEvent event) throws VetoException {
		log.debug("userDeleted: " + getEventDescriptor(event));
	}

	/**
	 * Item events log only the source item; the secondary item and the action data are not shown.
	 */
	@Override
	public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		log.debug("trackerItemCreated: " + getEventDescriptor(event));
	}

	@Override
	public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		log.debug("trackerItemUpdated: " + getEventDescriptor(event));
	}

	@Override
	public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		log.debug("trackerItemRemoved: " + getEventDescriptor(event));
	}

	@Override
	public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		log.debug("trackerItemDeleted: " + getEventDescriptor(event));
	}

	/**
	 * The escalation schedule, held as secondary source, is not included in the line.
	 */
	@Override
	public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException {
		log.debug("trackerItemEscalated: " + getEventDescriptor(event));
	}

	/**
	 * For attachments the printed source is the attachment group, and for removal it is the
	 * tracker item.
	 */
	@Override
	public void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
		log.debug("attachmentAdded: " + getEventDescriptor(event));
	}

	@Override
	public void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
		log.debug("attachmentUpdated: " + getEventDescriptor(event));
	}

	@Override
	public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
		log.debug("attachmentRemoved: " + getEventDescriptor(event));
	}

	/**
	 * Tracker handlers print the tracker as source; for updates the second TrackerDto is not
	 * logged.
	 */
	@Override
	public void trackerCreated(BaseEvent<TrackerDto, Void, Void> event) throws VetoException {
		log.debug("trackerCreated: " + getEventDescriptor(event));
	}

	@Override
	public void trackerUpdated(BaseEvent<TrackerDto, TrackerDto, Void> event) throws VetoException {
		log.debug("trackerUpdated: " + getEventDescriptor(event));
	}

	@Override
	public void trackerDeleted(BaseEvent<TrackerDto, Void, Void> event) throws VetoException {
		log.debug("trackerDeleted: " + getEventDescriptor(event));
	}

	@Override
	public void projectCreated(BaseEvent<ProjectDto, Void, Void> event) throws VetoException {
		log.debug("projectCreated: " + getEventDescriptor(event));
	}

	@Override
	public void projectUpdated(BaseEvent<ProjectDto, ProjectDto, Void> event) throws VetoException {
		log.debug("projectUpdated: " + getEventDescriptor(event));
	}

	@Override
	public void projectDeleted(BaseEvent<ProjectDto, Void, Void> event) throws VetoException {
		log.debug("projectDeleted: " + getEventDescriptor(event));
	}

	/**
	 * The date and statistics of a daily-statistics event are not printed, only the project.
	 */
	@Override
	public void projectDailyStatistics(BaseEvent<ProjectDto, Date, DailyProjectStatsDto> event) throws VetoException {
		log.debug("projectDailyStatistics: " + getEventDescriptor(event));
	}

	/**
	 * Join handlers log the project; the String secondary source and any UserDto data are omitted.
	 */
	@Override
	public void userJoinRequested(BaseEvent<ProjectDto, String, Void> event) throws VetoException {
		log.debug("userJoinRequested: " + getEventDescriptor(event));
	}

	@Override
	public void userJoinAccepted(BaseEvent<ProjectDto, String, UserDto> event) throws VetoException {
		log.debug("userJoinAccepted: " + getEventDescriptor(event));
	}

	@Override
	public void userJoinRejected(BaseEvent<ProjectDto, String, UserDto> event) throws VetoException {
		log.debug("userJoinRejected: " + getEventDescriptor(event));
	}

	/**
	 * Artifact handlers print the artifact, and the Boolean data of create and update events is
	 * dropped.
	 */
	@Override
	public void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) throws VetoException {
		log.debug("artifactCreated: " + getEventDescriptor(event));
	}

	@Override
	public void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) throws VetoException {
		log.debug("artifactUpdated: " + getEventDescriptor(event));
	}

	@Override
	public void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
		log.debug("artifactDeleted: " + getEventDescriptor(event));
	}

	@Override
	public void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
		log.debug("artifactOpened: " + getEventDescriptor(event));
	}

	/**
	 * Approval lines print the approval history entry rather than an artifact.
	 */
	@Override
	public void artifactApproved(BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException {
		log.debug("artifactApproved: " + getEventDescriptor(event));

	}

}
