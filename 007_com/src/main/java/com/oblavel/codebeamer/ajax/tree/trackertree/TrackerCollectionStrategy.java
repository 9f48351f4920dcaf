package com.oblavel.codebeamer.ajax.tree.trackertree;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Chooses which trackers are offered to a user, so different views can list different tracker
 * sets.
 */
public interface TrackerCollectionStrategy {

    /**
     * collects the trackers for the given user
     */
    List<TrackerDto> collectTrackers( UserDto user );

}
