/*
 * Debug listener that writes one debug log line per callback for artifact, forum, project,
 * tracker, tracker item and user events. Each line is the callback name followed by the text from
 * getEventDescriptor. It never inspects or changes the event.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ForumListener;
import com.oblavel.codebeamer.event.ProjectListener;
import com.oblavel.codebeamer.event.TrackerItemListener;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.VetoException;

import org.apache.log4j.Logger;

/**
 * Simple logger listener implementation for debugging purposes.
 *
 */
public class LoggerListener implements ArtifactListener, ForumListener, ProjectListener, TrackerListener,
	TrackerItemListener, UserListener {

	/** Logger. */
	protected static final Logger log = Logger.getLogger(LoggerListener.class);

	@Override
	public void identifiableCreated(BaseEvent event) {
		// Every callback follows this pattern: a fixed prefix naming the callback, then the event
		// descriptor.
		log.debug("identifiableCreated: " + getEventDescriptor(event));
	}

	@Override
	public void identifiableUpdated(BaseEvent event) {
		log.debug("identifiableUpdated: " + getEventDescriptor(event));
	}

	@Override
	public void identifiableDeleted(BaseEvent event) {
		log.debug("identifiableDeleted: " + getEventDescriptor(event));
	}

	@Override
	public void artifactOpened(BaseEvent event) {
		log.debug("artifactOpened: " + getEventDescriptor(event));
	}

	@Override
	public void artifactApproved(BaseEvent event) throws VetoException {
		log.debug("artifactApproved: " + getEventDescriptor(event));
	}

	@Override
	public void artifactContentUpdated(BaseEvent event) {
		log.debug("artifactContentUpdated: " + getEventDescriptor(event));
	}

	@Override
	public void trackerItemRemoved(BaseEvent event) {
		log.debug("trackerItemRemoved: " + getEventDescriptor(event));
	}

	@Override
	public void trackerItemEscalated(BaseEvent event) {
		log.debug("trackerItemEscalated: " + getEventDescriptor(event));
	}

	@Override
	public void userJoinRequested(BaseEvent event) {
		log.debug("userJoinRequested: " + getEventDescriptor(event));

	}

	@Override
	public void userJoinAccepted(BaseEvent event) {
		log.debug("userJoinAccepted: " + getEventDescriptor(event));

	}

	@Override
	public void userJoinRejected(BaseEvent event) {
		log.debug("userJoinRejected: " + getEventDescriptor(event));
	}

	/**
	 * Prepares an event descriptor string to log.
	 *
	 * @param event of which to be logged
	 * @return the descriptor string
	 */
	protected String getEventDescriptor(BaseEvent event) {
		// Builds, for example, "POST " + user + " [" + address + "] on " + source; string
		// concatenation turns any null part into "null".
		return (event.isPreEvent() ? "PRE " : "POST ") + event.getUser() + " [" + event.getRemoteAddress() + "] on " + event.getSource();
	}

}
