package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.List;

/**
 * Converts tracker items to {@link NamedDtoWithColor} instances.
 */
public interface NamedDtoWithColorConverter {

	NamedDtoWithColor converTrackerItemDtoToNamedDtoWithColor(TrackerItemDto trackerItemDto);

	/**
	 * List form of the single-item conversion above.
	 */
	List<NamedDtoWithColor> converTrackerItemDtosToNamedDtoWithColor(List<TrackerItemDto> trackerItemDtos);
}
