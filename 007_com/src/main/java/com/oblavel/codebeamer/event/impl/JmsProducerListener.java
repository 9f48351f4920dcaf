/*
 * Forwards every event it receives, pre- or post-, to JMS by passing the whole event object to the
 * shared JmsProducer, with no filtering or change. It implements nine listener interfaces, so one
 * instance can be registered for workflow, user, tracker, item, attachment, repository, role,
 * project, association and artifact events. Nothing is caught, so any exception from sending
 * reaches the caller that dispatched the event.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.AssociationListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ProjectListener;
import com.oblavel.codebeamer.event.RoleListener;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.scm.jobs.SCMSynchResult;
import com.oblavel.codebeamer.manager.support.JmsProducer;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;

import java.util.Date;
import java.util.List;

/**
 * Listener that sends codeBeamer events as JMS messages.
 */
public class JmsProducerListener implements ArtifactListener, AssociationListener, ProjectListener, RoleListener,
		ScmListener, TrackerItemListener, TrackerListener, UserListener, WorkflowListener {

	/** JMS sender */
	private static final JmsProducer jmsProducer = JmsProducer.getInstance();


	/**
	 * Both the pre- and the post-event of a transition are forwarded, since isPreEvent is not
	 * checked.
	 */
	@Override
	public void transitionTaken(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * The user handlers take raw BaseEvent, so any user event type passes through without type
	 * checks.
	 */
	@Override
	public void userCreated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userUpdated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Deletion is forwarded like creation and update, unlike DefaultUserListener, which ignores
	 * deletion.
	 */
	@Override
	public void userDeleted(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Tracker events carry the tracker as source and, for updates, a second TrackerDto as
	 * secondary source; the producer receives both inside the event.
	 */
	@Override
	public void trackerCreated(BaseEvent<TrackerDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void trackerUpdated(BaseEvent<TrackerDto, TrackerDto, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void trackerDeleted(BaseEvent<TrackerDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Item created, updated, removed and deleted are four separate callbacks, each forwarded on
	 * its own.
	 */
	@Override
	public void trackerItemCreated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void trackerItemUpdated(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void trackerItemRemoved(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void trackerItemDeleted(BaseEvent<TrackerItemDto, TrackerItemDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Escalation events carry the escalation schedule as their secondary source.
	 */
	@Override
	public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Add and update events carry the attachment group and its access permissions; the removal
	 * event below carries the tracker item and the removed artifacts instead.
	 */
	@Override
	public void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Repository events; synchronisation adds the project and the synch result, and commits carry
	 * the change data.
	 */
	@Override
	public void repositoryCreated(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void repositoryUpdated(BaseEvent<ScmRepositoryDto, ScmRepositoryDto, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void repositoryDeleted(BaseEvent<ScmRepositoryDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void repositorySynchronized(BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void changeSetCommitted(BaseEvent<ScmChangeSetDto, Void, ScmChangeData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Role updates carry a second RoleDto as the event data, where create and delete carry
	 * ActionData.
	 */
	@Override
	public void roleCreated(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void roleUpdated(BaseEvent<RoleDto, ProjectDto, RoleDto> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void roleDeleted(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Like the user handlers, the role-assignment handlers take raw events, so their payloads are
	 * forwarded whatever their types.
	 */
	@Override
	public void rolesOfUsersUpdated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void rolesOfGroupsUpdated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Project events, including the daily statistics event, whose secondary source is a Date and
	 * whose data is the statistics.
	 */
	@Override
	public void projectCreated(BaseEvent<ProjectDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void projectUpdated(BaseEvent<ProjectDto, ProjectDto, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void projectDeleted(BaseEvent<ProjectDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void projectDailyStatistics(BaseEvent<ProjectDto, Date, DailyProjectStatsDto> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Join requests carry the project and a String secondary source; accepted and rejected join
	 * events also carry a UserDto as data.
	 */
	@Override
	public void userJoinRequested(BaseEvent<ProjectDto, String, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userJoinAccepted(BaseEvent<ProjectDto, String, UserDto> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userJoinRejected(BaseEvent<ProjectDto, String, UserDto> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Association events carry wildcard-typed associations, so every association kind is forwarded
	 * the same way.
	 */
	@Override
	public void associationCreated(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void associationUpdated(BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void associationDeleted(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Artifact create and update events carry a Boolean as data, passed on without being read.
	 */
	@Override
	public void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Deletion events have no secondary source or data.
	 */
	@Override
	public void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Opening an artifact is forwarded just like its changes.
	 */
	@Override
	public void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Approval events carry the approval history entry, not the artifact, as their source.
	 */
	@Override
	public void artifactApproved(BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

}
