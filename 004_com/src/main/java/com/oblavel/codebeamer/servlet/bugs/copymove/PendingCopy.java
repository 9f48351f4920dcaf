/*
 * Holds one pending copy request: the command that started it and one status per target tracker,
 * kept in the order they were added. findStatus looks a status up by tracker id by scanning every
 * entry.
 */
package com.oblavel.codebeamer.servlet.bugs.copymove;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class container of a pending copy operation,
 * consists of the input command and the status per target tracker.
 */
public class PendingCopy implements Serializable {

    private CopyMoveCommand copyMoveCommand;
    /**
     * A LinkedHashMap keeps target trackers in insertion order; adding a key equal to an existing
     * one replaces that tracker's status.
     */
    private Map<TrackerDto, CopyMoveStatus> copyMoveResult = new LinkedHashMap<TrackerDto, CopyMoveStatus>();

    public PendingCopy(final CopyMoveCommand copyMoveCommand) {
        this.copyMoveCommand = copyMoveCommand;
    }

    public CopyMoveCommand getCopyMoveCommand() {
        return copyMoveCommand;
    }

    public void addStatus(final TrackerDto tracker, final CopyMoveStatus status) {
        copyMoveResult.put(tracker, status);
    }

    public Map<TrackerDto, CopyMoveStatus> getCopyMoveResult() {
        // Returns the live map, so changes made by the caller show up in this object.
        return copyMoveResult;
    }

    /**
     * Linear scan comparing the given id with each tracker's id; returns null when no tracker
     * matches. The trackerId must not be null.
     */
    public CopyMoveStatus findStatus(final Integer trackerId) {
        Iterator<Map.Entry<TrackerDto, CopyMoveStatus>> iTargetTrackers = copyMoveResult.entrySet().iterator();
        while (iTargetTrackers.hasNext()) {
            Map.Entry<TrackerDto, CopyMoveStatus> entry = iTargetTrackers.next();
            TrackerDto tracker = entry.getKey();
            if (trackerId.equals(tracker.getId())) {
                return entry.getValue();
            }
        }
        return null;
    }

}
