package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.Comparator;

/**
 * Orders trackers by the id of their type, nulls first.
 */
public class TrackerByTypeComparator implements Comparator<TrackerDto> {

	@Override
	public int compare(TrackerDto t1, TrackerDto t2) {
		// Null trackers sort before all others, and two nulls are equal.
		if (t1 == null && t2 == null) {
			return 0;
		}
		if (t1 == null) {
			return -1;
		}
		if (t2 == null) {
			return 1;
		}
		// Trackers of the same type compare equal, so their relative order is left to the sort.
		return t1.getType().getId() - t2.getType().getId();
	}
}
