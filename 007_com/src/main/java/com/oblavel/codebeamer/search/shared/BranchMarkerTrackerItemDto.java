package com.oblavel.codebeamer.search.shared;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

/**
 * <p>Tracker item used as a branch marker.</p>
 */
public class BranchMarkerTrackerItemDto extends TrackerItemDto {

    /**
     * All state comes from the given item through the TrackerItemDto copy constructor.
     */
    public BranchMarkerTrackerItemDto(TrackerItemDto dto) {
        super(dto);
    }

}
