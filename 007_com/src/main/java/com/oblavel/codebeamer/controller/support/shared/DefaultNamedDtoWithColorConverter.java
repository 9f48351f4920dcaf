/*
 * Turns tracker items into NamedDtoWithColor values carrying the item's id, name and the colour
 * that CategoryColoringSupport.resolveColor gives. The list method converts items one by one
 * through the single-item method, keeping input order.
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
 * Converts tracker item instance to NamedDtoWithColor instance.
 *
 */
@Component
public class DefaultNamedDtoWithColorConverter implements NamedDtoWithColorConverter {

	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

	private final CategoryColoringSupport categoryColoringSupport;

	@Autowired
	public DefaultNamedDtoWithColorConverter(final CategoryColoringSupport categoryColoringSupport) {
		super();
		// A missing coloring support fails at construction time rather than on the first
		// conversion.
		Validate.notNull(categoryColoringSupport, NULL_MESSAGE_FORMAT, "categoryColoringSupport");
		this.categoryColoringSupport = categoryColoringSupport;
	}

	@Override
	public NamedDtoWithColor converTrackerItemDtoToNamedDtoWithColor(TrackerItemDto trackerItemDto) {
		Validate.notNull(trackerItemDto, NULL_MESSAGE_FORMAT, "trackerItemDto");
		// A null colour from resolveColor is kept; NamedDtoWithColor.getColor substitutes its
		// default grey when read.
		return new NamedDtoWithColor(trackerItemDto.getId(), trackerItemDto.getName(), categoryColoringSupport.resolveColor(trackerItemDto));
	}

	@Override
	public List<NamedDtoWithColor> converTrackerItemDtosToNamedDtoWithColor(List<TrackerItemDto> trackerItemDtos) {
		Validate.notNull(trackerItemDtos, NULL_MESSAGE_FORMAT, "trackerItemDtos");
		List<NamedDtoWithColor> results = new ArrayList<NamedDtoWithColor>(trackerItemDtos.size());
		for (TrackerItemDto trackerItemDto : trackerItemDtos) {
			NamedDtoWithColor dto = converTrackerItemDtoToNamedDtoWithColor(trackerItemDto);
			results.add(dto);
		}
		return results;
	}

}
