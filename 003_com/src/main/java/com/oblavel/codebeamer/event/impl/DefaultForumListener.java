/*
 * Implements the forum callbacks as empty methods, so created, updated and deleted events,
 * pre-events included, are accepted and ignored without sending notifications or vetoing. Like the
 * other default listeners here, it extends Properties.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ForumListener;

import java.util.Properties;

import org.apache.log4j.Logger;

public class DefaultForumListener extends Properties implements ForumListener {
	/**
	 * The Common Logging instance used by this class.
	 */
	protected static final Logger log = Logger.getLogger(DefaultForumListener.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableCreated(BaseEvent event) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableUpdated(BaseEvent event) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void identifiableDeleted(BaseEvent event) {
	}
}
