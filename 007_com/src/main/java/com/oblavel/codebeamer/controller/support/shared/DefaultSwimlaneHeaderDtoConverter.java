/*
 * Turns tracker items into SwimlaneHeaderDto values with the item's id, name, URL link, named
 * priority, story points and resolved colour. The list method calls the single-item method for
 * each element in input order.
 */
package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.controller.support.planner.CategoryColoringSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts tracker item instance to SwimlaneHeaderDto instance.
 *
 */
@Component
public class DefaultSwimlaneHeaderDtoConverter implements SwimlaneHeaderDtoConverter {

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";
	private final CategoryColoringSupport categoryColoringSupport;

	@Autowired
	public DefaultSwimlaneHeaderDtoConverter(final CategoryColoringSupport categoryColoringSupport) {
		super();
		// Fails at construction time if no coloring support is supplied, so the conversion methods
		// can assume one is present.
		Validate.notNull(categoryColoringSupport, NULL_MESSAGE_FORMAT, "categoryColoringSupport");
		this.categoryColoringSupport = categoryColoringSupport;
	}

	@Override
	public SwimlaneHeaderDto converTrackerItemDtoToSwimlaneHeaderDto(TrackerItemDto trackerItemDto) {
		Validate.notNull(trackerItemDto, NULL_MESSAGE_FORMAT, "trackerItemDto");
		// The fields are copied as the item returns them, with no null checks. Only the colour
		// comes from CategoryColoringSupport.resolveColor, not from the item.
		return new SwimlaneHeaderDto(trackerItemDto.getId(), trackerItemDto.getName(), trackerItemDto.getUrlLink(),
				trackerItemDto.getNamedPriority(), trackerItemDto.getStoryPoints(), categoryColoringSupport.resolveColor(trackerItemDto));
	}

	@Override
	public List<SwimlaneHeaderDto> converTrackerItemDtosToSwimlaneHeaderDto(List<TrackerItemDto> trackerItemDtos) {
		Validate.notNull(trackerItemDtos, NULL_MESSAGE_FORMAT, "trackerItemDtos");
		List<SwimlaneHeaderDto> results = new ArrayList<SwimlaneHeaderDto>(trackerItemDtos.size());
		for (TrackerItemDto trackerItemDto : trackerItemDtos) {
			SwimlaneHeaderDto dto = converTrackerItemDtoToSwimlaneHeaderDto(trackerItemDto);
			results.add(dto);
		}
		return results;
	}

}
