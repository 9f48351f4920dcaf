/*
 * Bridges the application's event callbacks to messaging by passing each event unchanged to the
 * shared JmsProducer. One class implements fourteen listener interfaces, so a single instance can
 * be registered for all of them. None of the methods checks isPreEvent, so pre-events and
 * post-events are both forwarded.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.AssociationListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ForumListener;
import com.oblavel.codebeamer.event.ForumPostListener;
import com.oblavel.codebeamer.event.PermissionListener;
import com.oblavel.codebeamer.event.ProjectListener;
import com.oblavel.codebeamer.event.RoleListener;
import com.oblavel.codebeamer.event.ScmListener;
import com.oblavel.codebeamer.event.TrackerItemAttachmentListener;
import com.oblavel.codebeamer.event.TrackerItemCommentListener;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.WorkflowListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.support.JmsProducer;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.servlet.admin.project.SCMSynchResult;

/**
 * Delegate the events to JMSProducer.
 *
 */
public class JmsProducerListener implements ArtifactListener, AssociationListener, ForumListener, ForumPostListener,
		PermissionListener, ProjectListener, RoleListener, ScmListener, TrackerItemAttachmentListener, TrackerItemCommentListener,
		TrackerItemListener, TrackerListener, UserListener, WorkflowListener {

	/**
	 * One producer instance is shared by all callbacks and by every instance of this listener.
	 */
	private static final JmsProducer jmsProducer = JmsProducer.getInstance();

	@Override
	public void identifiableCreated(BaseEvent event) {
		// The event is not inspected or changed here; choosing and filling the message is left to
		// the producer.
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void identifiableUpdated(BaseEvent event) {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void identifiableDeleted(BaseEvent event) {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void artifactOpened(BaseEvent event) {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * Approval, join, role, permission, SCM, escalation, removal and transition callbacks forward
	 * in the same way as the create, update and delete callbacks.
	 */
	@Override
	public void artifactApproved(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void permissionsOfRolesUpdated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userJoinAccepted(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userJoinRejected(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void userJoinRequested(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void rolesOfGroupsUpdated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void rolesOfUsersUpdated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void changeSetCommitted(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	/**
	 * The typed event, with a project source and an SCM sync result, is passed on the same way as
	 * the untyped ones.
	 */
	@Override
	public void repositorySynchronized(BaseEvent<ProjectDto, Object, SCMSynchResult> event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void trackerItemEscalated(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void trackerItemRemoved(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}

	@Override
	public void transitionTaken(BaseEvent event) throws VetoException {
		jmsProducer.sendJmsMessage(event);
	}
}
