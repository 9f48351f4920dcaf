/*
 * Receives tracker creation, update and deletion events. All three callbacks have empty bodies, so
 * each tracker event has no effect here.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.Properties;

import org.apache.log4j.Logger;

public class DefaultTrackerListener extends Properties implements TrackerListener {

	protected static final Logger log = Logger.getLogger(DefaultTrackerListener.class);

	@Override
	public void trackerCreated(BaseEvent<TrackerDto, Void, Void> event) {
	}

	@Override
	public void trackerUpdated(BaseEvent<TrackerDto, TrackerDto, Void> event) {
	}

	@Override
	public void trackerDeleted(BaseEvent<TrackerDto, Void, Void> event) {
	}

}
