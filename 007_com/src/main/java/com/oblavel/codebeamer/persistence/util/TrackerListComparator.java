/*
 * Orders trackers, or statistics that wrap trackers, by a selectable sorting type that defaults to
 * type priority. compare dispatches on the argument types and the sortingType field to one per-key
 * comparison. When that key ties, each comparison falls back to a locale-aware name comparison
 * through the collator. Priority comes from a fixed list of tracker types, work item types before
 * config item types, compared by list position.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Compares {@link TrackerDto} instances.
 */
public class TrackerListComparator implements Comparator<Object> {

	public static enum SortingType {
		name,
		key,
		lastmodified,
		type,
		priority
	}
	
	private final static List<TrackerTypeDto> workItemTypePriority = Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC, TrackerTypeDto.USERSTORY, TrackerTypeDto.RISK, TrackerTypeDto.TASK, TrackerTypeDto.ISSUE, TrackerTypeDto.CHANGE, TrackerTypeDto.BUG, TrackerTypeDto.TESTRUN, TrackerTypeDto.WORKLOG);
	private final static List<TrackerTypeDto> configItemTypePriority = Arrays.asList(TrackerTypeDto.RELEASE, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTCASE, TrackerTypeDto.TESTCONF, TrackerTypeDto.TEAM, TrackerTypeDto.PLATFORM, TrackerTypeDto.COMPONENT, TrackerTypeDto.CONTACT, TrackerTypeDto.CONFIG_ITEM);
	/**
	 * Filled once in the static block: the ten work item types take positions 0 to 9 and the
	 * config item types start at 10, so BUG (7) sorts before RELEASE (10).
	 */
	private static List<TrackerTypeDto> byPriority = new ArrayList<>(); 

	static {
		byPriority.addAll(workItemTypePriority);
		byPriority.addAll(configItemTypePriority);
	}

	public static CompareTrackerTypesByFixedOrder orderByTrackerTypePriority = new CompareTrackerTypesByFixedOrder(byPriority);
	
	private final static SortingType defaultSortingType = SortingType.priority;
	
	/**
	 * Starts as the collator for the JVM default locale; the Locale constructors replace it.
	 */
	private Collator collator = Collator.getInstance();
	private SortingType sortingType = defaultSortingType;

	public TrackerListComparator() {
	}
	
	public TrackerListComparator(Locale locale) {
		setCollator(Collator.getInstance(locale));
	}
	
	public TrackerListComparator(SortingType sortingType) {
		setSortingType(sortingType);
	}
	
	public TrackerListComparator(SortingType sortingType, Locale locale) {
		// Calls this(locale) first to set the locale collator, then sets the sorting type, so both
		// settings apply.
		this(locale);
		setSortingType(sortingType);
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		// Mixed or unknown argument types, and nulls, compare as equal. For statistics, only
		// lastmodified uses the statistics' own modification date; every other type compares the
		// wrapped trackers.
		if (object1 instanceof TrackerDto && object2 instanceof TrackerDto) {
			return compare((TrackerDto)object1, (TrackerDto)object2);
		} else if (object1 instanceof TrackerStatsDto && object2 instanceof TrackerStatsDto) {
			if (sortingType == SortingType.lastmodified) {
				return compareByLastModified((TrackerStatsDto)object1, (TrackerStatsDto)object2);
			} else {
				return compare(((TrackerStatsDto)object1).getTracker(), ((TrackerStatsDto)object2).getTracker());
			}
		} else {
			return 0;
		}
	}

	/**
	 * A null tracker makes the pair equal. Name is the fallback for any sorting type not matched
	 * above.
	 */
	private int compare(TrackerDto tracker1, TrackerDto tracker2) {
		if (tracker1 != null && tracker2 != null) {
			if (sortingType == SortingType.key) {
				return compareByKey(tracker1, tracker2);
			} else if (sortingType == SortingType.lastmodified) {
				return compareByLastModified(tracker1, tracker2);
			} else if (sortingType == SortingType.type) {
				return compareByType(tracker1, tracker2);
			} else if (sortingType == SortingType.priority) {
				return compareByPriority(tracker1, tracker2);
			} else {
				return compareByName(tracker1, tracker2);
			}
		} else {
			return 0;
		}
	}

	private int compareByName(TrackerDto tracker1, TrackerDto tracker2) {
		return collator.compare(tracker1.getName(), tracker2.getName());
	}

	private int compareByKey(TrackerDto tracker1, TrackerDto tracker2) {
		int result = collator.compare(tracker1.getKeyName(), tracker2.getKeyName());

		if (result == 0) {
			result = compareByName(tracker1, tracker2);
		}

		return result;
	}

	/**
	 * Sorts ascending by date with missing dates last. A dated item against an undated one gives
	 * -1, the reverse gives 1, and two undated items give 0. Ties are broken by tracker name.
	 */
	private int compareByLastModified(TrackerStatsDto tracker1, TrackerStatsDto tracker2) {
		Date date1 = tracker1.getModifiedAt();
		Date date2 = tracker2.getModifiedAt();
		
		int result;

		if (date1 != null) {
			if (date2 != null) {
				result = date1.compareTo(date2);
			} else {
				result = -1;
			}
		} else if (date2 != null) {
			result = 1;
		} else {
			result = 0;
		}

		if (result == 0) {
			result = compareByName(tracker1.getTracker(), tracker2.getTracker());
		}

		return result;
	}
	
	/**
	 * Same ordering as the statistics overload, but reads the tracker's own last modified date.
	 */
	private int compareByLastModified(TrackerDto tracker1, TrackerDto tracker2) {
		Date date1 = tracker1.getLastModifiedAt();
		Date date2 = tracker2.getLastModifiedAt();
		
		int result;

		if (date1 != null) {
			if (date2 != null) {
				result = date1.compareTo(date2);
			} else {
				result = -1;
			}
		} else if (date2 != null) {
			result = 1;
		} else {
			result = 0;
		}

		if (result == 0) {
			result = compareByName(tracker1, tracker2);
		}

		return result;
	}

	/**
	 * Compares type names with the collator rather than the priority list, then tracker names on a
	 * tie.
	 */
	private int compareByType(TrackerDto tracker1, TrackerDto tracker2) {
		int result = collator.compare(tracker1.getType().getName(),
				tracker2.getType().getName());

		if (result == 0) {
			result = compareByName(tracker1, tracker2);
		}

		return result;
	}


	static class CompareTrackerTypesByFixedOrder implements Comparator<TrackerTypeDto> {

		private List<TrackerTypeDto> typesInOrder;

		public CompareTrackerTypesByFixedOrder(List<TrackerTypeDto> types) {
			this.typesInOrder = types;
		}

		@Override
		public int compare(TrackerTypeDto o1, TrackerTypeDto o2) {
			// Positions in the fixed list decide the order. A type missing from the list gets
			// index -1 and so sorts before every listed type. For example, EPIC (1) against TASK
			// (4) gives -3.
			int idx1 = typesInOrder.indexOf(o1);
			int idx2 = typesInOrder.indexOf(o2);
			int result = idx1 - idx2;
			return result;
		}

	}

	/**
	 * compare by the priority of the trackertypes (work item types first, config item types second), and then
	 * by name if trackertypes are the same
	 */
	private int compareByPriority(TrackerDto tracker1, TrackerDto tracker2) {
		TrackerTypeDto tracker1Type = tracker1.getType();
		TrackerTypeDto tracker2Type = tracker2.getType();

		int result = orderByTrackerTypePriority.compare(tracker1Type, tracker2Type);
		
		if (result == 0) {
			result = compareByName(tracker1, tracker2);
		}

		return result;
	}


	public Collator getCollator() {
		return collator;
	}

	public void setCollator(Collator collator) {
		this.collator = collator;
	}

	public SortingType getSortingType() {
		return sortingType;
	}

	public void setSortingType(SortingType sortingType) {
		// A null argument resets the type to priority, so sortingType never becomes null.
		if (sortingType == null) {
			sortingType = defaultSortingType;
		}
		
		this.sortingType = sortingType;
	}
}
