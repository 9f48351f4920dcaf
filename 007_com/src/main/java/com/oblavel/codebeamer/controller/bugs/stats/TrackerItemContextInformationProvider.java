/*
 * Supplies extra entries that are merged into each item's property map.
 */
package com.oblavel.codebeamer.controller.bugs.stats;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Map;

public interface TrackerItemContextInformationProvider {

	Map<String, Object> getContext(TrackerItemDto trackerItem);

}
