/*
 * Tracker listener whose create, update and delete callbacks all ignore the event, so registering
 * it causes no side effects for tracker events.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerListener;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Default Tracker listener class implementation.
 *
 */
public class DefaultTrackerListener extends Properties implements TrackerListener {

	/** Logger. */
	protected static final Logger log = Logger.getLogger(DefaultTrackerListener.class);

	@Override
	public void identifiableCreated(BaseEvent event) {
		// do nothing
	}

	@Override
	public void identifiableUpdated(BaseEvent event) {
		// do nothing
	}

	@Override
	public void identifiableDeleted(BaseEvent event) {
		// do nothing
	}

}
