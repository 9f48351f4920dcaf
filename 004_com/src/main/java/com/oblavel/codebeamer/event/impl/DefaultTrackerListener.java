/*
 * Implements the tracker listener callbacks for tracker creation, update and deletion with empty
 * bodies, so these events cause no action here, in either the pre-event or the post-event phase.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.TrackerListener;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.Properties;

import org.apache.log4j.Logger;

public class DefaultTrackerListener extends Properties implements TrackerListener {

	protected final static Logger log = Logger.getLogger(DefaultTrackerListener.class);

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
