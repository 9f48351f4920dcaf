/*
 * Orders tracker items first by state, with open items before resolved or closed ones. Ties are
 * broken by ascending priority, where a missing priority counts as lowest. With the first sort
 * mode it then compares project and tracker names ignoring case, and finally the item name. The
 * static comparators can also be used on their own.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public class MultiTrackerItemDtoComparator implements Comparator<TrackerItemDto> {
	/**
	 * MAX_VALUE puts items without a priority after every item that has one.
	 */
	private static final Integer DEFAULT_PRIORITY = Integer.MAX_VALUE;
	
	/**
	 * Only this value adds the project and tracker keys; every other value sorts like
	 * SORT_BY_RESOLVED_PRIORITY.
	 */
	public static final int SORT_BY_RESOLVED_PRIORITY_PROJECT_TRACKER 	= 1;
	public static final int SORT_BY_RESOLVED_PRIORITY 					= 2;
	
	/**
	 * Sort results by resolved / priority / project / tracker / name.
	 */
	private int sortBy = SORT_BY_RESOLVED_PRIORITY_PROJECT_TRACKER;
	
	public MultiTrackerItemDtoComparator(int sortBy) {
		super();
		
		this.sortBy 	= sortBy;
	}

	/**
	 * Sort by priority
	 */
	public static Comparator<TrackerItemDto> compareByPriority = new Comparator<TrackerItemDto>() {
		@Override
		public int compare(TrackerItemDto issue1, TrackerItemDto issue2) {
			// Priorities 2 and null compare as 2 against MAX_VALUE, which is negative, so the item
			// with priority 2 comes first.
			Integer priority1 	= issue1.getPriority() == null ? DEFAULT_PRIORITY :issue1.getPriority();
			Integer priority2 	= issue2.getPriority() == null ? DEFAULT_PRIORITY :issue2.getPriority();
			
			int c = priority1.compareTo(priority2);
			return c;
		}
	};
	
	/**
	 * Sort by name ignore case
	 */
	public static Comparator<TrackerItemDto> compareByNameIgnoreCase = new Comparator<TrackerItemDto>() {
		@Override
		public int compare(TrackerItemDto issue1, TrackerItemDto issue2) {
			// Null names become empty strings and so sort before any named item.
			int c = StringUtils.defaultString(issue1.getName()).compareToIgnoreCase(StringUtils.defaultString(issue2.getName()));
			return c;
		}
	};
	
	/**
	 * Sort by estimated hours desc
	 */
	public static Comparator<TrackerItemDto> compareByEstimatedHoursDesc = new Comparator<TrackerItemDto>() {
		@Override
		public int compare(TrackerItemDto issue1, TrackerItemDto issue2) {
			
			Double D1 			= issue1.getEstimatedHours();
			Double D2 			= issue2.getEstimatedHours();
			
			// Missing hours count as 0; negating the compare makes 8.0 against 3.0 give -1, so the
			// larger estimate comes first.
			double d1			= D1 == null ? 0 : D1.doubleValue();
			double d2 			= D2 == null ? 0 : D2.doubleValue();
		
			return -Double.compare(d1, d2);
		}
	};
	
	/**
	 * Sort resolved /  priority / project / tracker / name.
	 */
	@Override
	public int compare(TrackerItemDto issue1, TrackerItemDto issue2) {
		
		// Boolean.FALSE sorts before TRUE, so unresolved items come first.
		int c = Boolean.valueOf(issue1.isResolvedOrClosed()).compareTo(Boolean.valueOf(issue2.isResolvedOrClosed()));
		if (c != 0) {
			return c;
		}
		
		c = compareByPriority.compare(issue1, issue2);
		if (c != 0) {
			return c;
		}
		
		if (sortBy == SORT_BY_RESOLVED_PRIORITY_PROJECT_TRACKER) {
			// In this mode every item needs a project and a tracker with non-null names.
			c = issue1.getProject().getName().compareToIgnoreCase(issue2.getProject().getName());
			if (c != 0) {
				return c;
			}

			c = issue1.getTracker().getName().compareToIgnoreCase(issue2.getTracker().getName());
			if (c != 0) {
				return c;
			}
		}
		
	    c = compareByNameIgnoreCase.compare(issue1, issue2);
	    return c;
	}
}
