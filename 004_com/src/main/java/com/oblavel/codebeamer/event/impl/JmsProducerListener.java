/*
 * Forwards domain events to a messaging layer: each callback of the eleven listener interfaces it
 * implements hands the received BaseEvent, as it is, to the shared JmsProducer through
 * sendJmsMessage. No method inspects, filters or changes the event, so what reaches the producer
 * depends only on which callbacks the dispatcher invokes and on the type arguments each interface
 * fixes for that event. The class holds no per-instance state; every instance uses the one
 * producer reference read when the class is initialized, so instances behave alike and the
 * callbacks need no particular call order.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.AssociationListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ForumListener;
import com.oblavel.codebeamer.event.ForumPostListener;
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
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationScheduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;

import java.util.Date;
import java.util.List;

/**
 * Dispatches event messages
 */
public class JmsProducerListener implements ArtifactListener, AssociationListener, ForumListener, ForumPostListener,
		ProjectListener, RoleListener, ScmListener, TrackerItemListener, TrackerListener, UserListener,
		WorkflowListener {

	/**
	 * Read once, during class initialization, and shared by every instance; being static final it
	 * cannot be replaced afterwards, so a different producer only takes effect if getInstance
	 * returns it before this class is first initialized.
	 */
	private static final JmsProducer jmsProducer = JmsProducer.getInstance();

	/**
	 * Workflow transitions carry the transition as the first type argument and the affected
	 * tracker item as the second. Like every callback here it never throws VetoException itself
	 * and catches nothing, so any exception the caller sees comes from sendJmsMessage.
	 */
	@Override
	public void transitionTaken(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event)
			throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * User, tracker, project, forum and forum-post callbacks share one shape: create and delete
	 * carry Void as the second type argument, while update carries a second object of the same DTO
	 * type. The forwarding code is identical, but the event handed to the producer differs in
	 * content by kind.
	 */
	@Override
	public void userCreated(BaseEvent<UserDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userUpdated(BaseEvent<UserDto, UserDto, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userDeleted(BaseEvent<UserDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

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
	 * All four tracker-item callbacks use the same type arguments (TrackerItemDto twice plus
	 * ActionData). The event object is the only input sendJmsMessage gets, so whatever separates
	 * created, updated, removed and deleted downstream must be read from that object.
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

	@Override
	public void trackerItemEscalated(BaseEvent<TrackerItemDto, TrackerItemEscalationScheduleDto, ActionData> event)
			throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Attachment add and update use a TrackerItemAttachmentGroup source with a list of
	 * AccessPermissionDto.
	 */
	@Override
	public void attachmentAdded(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event)
			throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void attachmentUpdated(BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData> event)
			throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Unlike add and update, removal carries the tracker item itself as the source and the list of
	 * removed ArtifactDto as the second argument.
	 */
	@Override
	public void attachmentRemoved(BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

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

	/**
	 * The only SCM callback carrying a ProjectDto and an SCMSynchResult; the producer receives
	 * them inside the event, not as separate arguments.
	 */
	@Override
	public void repositorySynchronized(BaseEvent<ScmRepositoryDto, ProjectDto, SCMSynchResult> event)
			throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * The source type is AbstractCommentDto, and the third type argument is ScmChangeData from
	 * this same package.
	 */
	@Override
	public void changeSetCommitted(BaseEvent<AbstractCommentDto, Void, ScmChangeData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void roleCreated(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Role update puts a RoleDto in the third slot, where role create and delete put ActionData.
	 */
	@Override
	public void roleUpdated(BaseEvent<RoleDto, ProjectDto, RoleDto> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void roleDeleted(BaseEvent<RoleDto, ProjectDto, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Both role-assignment callbacks take a raw BaseEvent, so no type arguments are checked at
	 * compile time and any payload the dispatcher builds is forwarded as is.
	 */
	@Override
	public void rolesOfUsersUpdated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void rolesOfGroupsUpdated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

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

	/**
	 * Daily statistics carry a Date as the second type argument and the DailyProjectStatsDto as
	 * the third.
	 */
	@Override
	public void projectDailyStatistics(BaseEvent<ProjectDto, Date, DailyProjectStatsDto> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userJoinRequested(BaseEvent<ProjectDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Accept and reject carry a UserDto as the third type argument, where the join request carries
	 * Void.
	 */
	@Override
	public void userJoinAccepted(BaseEvent<ProjectDto, Void, UserDto> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userJoinRejected(BaseEvent<ProjectDto, Void, UserDto> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void forumPostCreated(BaseEvent<ForumPostDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void forumPostUpdated(BaseEvent<ForumPostDto, ForumPostDto, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void forumPostDeleted(BaseEvent<ForumPostDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void forumCreated(BaseEvent<ForumDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void forumUpdated(BaseEvent<ForumDto, ForumDto, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void forumDeleted(BaseEvent<ForumDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * The wildcard AssociationDto<?, ?> lets any parameterization of association through
	 * unchanged; update also carries a second association.
	 */
	@Override
	public void associationCreated(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void associationUpdated(BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData> event)
			throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void associationDeleted(BaseEvent<AssociationDto<?, ?>, Void, ActionData> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Artifact create and update carry a Boolean in the third slot, where delete and open carry
	 * Void.
	 */
	@Override
	public void artifactCreated(BaseEvent<ArtifactDto, Void, Boolean> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void artifactUpdated(BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void artifactDeleted(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void artifactOpened(BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Approval events have an ArtifactApprovalHistoryEntryDto as their source instead of an
	 * ArtifactDto.
	 */
	@Override
	public void artifactApproved(BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

}
