package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.EventListener;

/**
 * A listener interface for tracker events.
 */
public interface TrackerListener extends EventListener {
    /**
     * A new tracker created
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if adding the tracker is vetoed
     */
    void trackerCreated(BaseEvent<TrackerDto, Void, Void> event) throws VetoException;

    /**
     * A tracker updated.
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if updating the tracker is vetoed
     */
    void trackerUpdated(BaseEvent<TrackerDto, TrackerDto, Void> event) throws VetoException;

    /**
     * A tracker deleted
     *
     * @param event
     * @throws VetoException event is veto capable, thrown if deleting the tracker is vetoed
     */
    void trackerDeleted(BaseEvent<TrackerDto, Void, Void> event) throws VetoException;
}
