package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.List;

/**
 * Converts tracker items to swimlane headers.
 */
public interface SwimlaneHeaderDtoConverter {

	/**
	 * Builds the swimlane header shown for one tracker item.
	 */
	SwimlaneHeaderDto converTrackerItemDtoToSwimlaneHeaderDto(TrackerItemDto trackerItemDto);

	/**
	 * The list form of the conversion above.
	 */
	List<SwimlaneHeaderDto> converTrackerItemDtosToSwimlaneHeaderDto(List<TrackerItemDto> trackerItemDtos);
}
