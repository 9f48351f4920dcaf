/*
 * Callbacks for tracker creation, update and deletion; only the update event carries a second
 * TrackerDto as secondary source, and each method declares VetoException.
 */
package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

public interface TrackerListener extends EventListener {
	void trackerCreated(BaseEvent<TrackerDto, Void, Void> event) throws VetoException;
	void trackerUpdated(BaseEvent<TrackerDto, TrackerDto, Void> event) throws VetoException;
	void trackerDeleted(BaseEvent<TrackerDto, Void, Void> event) throws VetoException;
}
