/*
 * Orders tracker items for lists that mix several trackers. compare puts unresolved items first,
 * then sorts by priority with missing priority last, then optionally by project and tracker name,
 * and finally by item name, comparing names without case. The static comparators also work on
 * their own.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Comparator;

public class MultiTrackerItemDtoComparator implements Comparator<TrackerItemDto> {

	private static final Integer DEFAULT_PRIORITY = Integer.MAX_VALUE; // so that null goes last

	public final static int SORT_BY_RESOLVED_PRIORITY_PROJECT_TRACKER = 1; 

	public final static int SORT_BY_RESOLVED_PRIORITY = 2; 


	private int sortBy=SORT_BY_RESOLVED_PRIORITY_PROJECT_TRACKER;
	
	public MultiTrackerItemDtoComparator(int sortBy)
	{
		this.sortBy = sortBy;
	}
	
	public int compare(TrackerItemDto issue1, TrackerItemDto issue2)  {
		int c;

		// Boolean ordering puts false before true, so an open item sorts ahead of a resolved or
		// closed one, and a nonzero result here wins over every later key.
		c = Boolean.valueOf(issue1.isResolvedOrClosed()).compareTo(issue2.isResolvedOrClosed());
		if (c!=0) return c;

		c = compareByPriority.compare(issue1, issue2);
		if (c!=0) return c;

		// Only SORT_BY_RESOLVED_PRIORITY_PROJECT_TRACKER adds the project and tracker keys; any
		// other sortBy value goes straight to the name.
		if (this.sortBy==SORT_BY_RESOLVED_PRIORITY_PROJECT_TRACKER) {
			c = NamedDto.compareStringIgnoreCase(issue1.getProject().getName(), issue2.getProject().getName());
			if (c!=0) return c;
			
			c = NamedDto.compareStringIgnoreCase(issue1.getTracker().getName(), issue2.getTracker().getName());
			if (c!=0) return c;

		}

		c = compareByNameIgnoreCase.compare(issue1, issue2);
		return c;
	}

	public static Comparator<TrackerItemDto> compareByPriority = new Comparator<TrackerItemDto>() {

		public int compare(TrackerItemDto issue1, TrackerItemDto issue2)  {
			// Example: priorities 2 and null become 2 and Integer.MAX_VALUE, so the item with
			// priority 2 sorts first.
			Integer priority1 = issue1.getPriority() == null ? DEFAULT_PRIORITY : issue1.getPriority();
			Integer priority2 = issue2.getPriority() == null ? DEFAULT_PRIORITY : issue2.getPriority();
			return priority1.compareTo(priority2);
		}
	};

	public static Comparator<TrackerItemDto> compareByNameIgnoreCase = new Comparator<TrackerItemDto>() {

		public int compare(TrackerItemDto issue1, TrackerItemDto issue2)  {
			return NamedDto.compareStringIgnoreCase(issue1.getName(), issue2.getName());
		}
	};

	public static Comparator<TrackerItemDto> compareByEstimatedHoursDesc = new Comparator<TrackerItemDto>() {

		public int compare(TrackerItemDto issue1, TrackerItemDto issue2) {
			Long D1 = issue1.getEstimatedMillis();
			Long D2 = issue2.getEstimatedMillis();
			// A missing estimate counts as zero, so an item with 5 hours estimated sorts ahead of
			// one with no estimate.
			long d1 = D1 == null ? 0 : D1.longValue();
			long d2 = D2 == null ? 0 : D2.longValue();

			// the larger goes first
			return d2<d1 ? -1 : (d2>d1 ? 1 : 0); 
		}
	}; 

}
