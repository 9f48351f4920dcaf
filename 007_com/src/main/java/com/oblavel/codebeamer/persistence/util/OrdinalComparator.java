package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Comparator;

/**
 * Orders tracker items by their ordinal (position among their siblings), then by id.
 */
public class OrdinalComparator implements Comparator<TrackerItemDto> {

	@Override
	public int compare(final TrackerItemDto item1, final TrackerItemDto item2) {
		int diff = Integer.compare(item1.getOrdinal(), item2.getOrdinal());
		if (diff == 0) {
			// The id breaks ties, so items with equal ordinals still get a fixed order.
			diff = DtoComparator.CaseSensitive.compare(item1.getId(), item2.getId());
		}
		return diff;
	}
}
