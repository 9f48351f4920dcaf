package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Comparator;

/**
 * Orders versions by start date (versions without one first), then end date, then name.
 */
public class VersionComparatorByStartDate implements Comparator<TrackerItemDto> {

	@Override
	public int compare(final TrackerItemDto item1, final TrackerItemDto item2) {
		// The same instance, or two nulls, is equal without any field being read.
		if (item1 == item2) {
			return 0;
		}
		int diff = DtoComparator.CaseSensitive.compare(item1.getStartDate(), item2.getStartDate());
		// The end date only breaks ties of the start date, and the name, ignoring case, only ties
		// of both dates.
		if (diff == 0 && (diff = DtoComparator.CaseSensitive.compare(item1.getEndDate(), item2.getEndDate())) == 0) {
			diff = DtoComparator.IgnoreCase.compare(item1.getName(), item2.getName());
		}
		return diff;
	}
}
