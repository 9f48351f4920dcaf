/*
 * Computes a set of day and month boundary timestamps in a user's time zone, relative to an anchor
 * date or the current time, and classifies tracker items against them by end date, start date and
 * effort. The constructor fills every field. addTo exposes the same values as named parameters,
 * and check maps an integer filter code to one of the is* predicates. Every predicate compares
 * against the stored fields, so results reflect the moment the instance was built, not the time of
 * the call.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.AnchoredPeriod;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Tracker item deadlines.
 */
public class TrackerItemDeadlines {

	public Timestamp now;

	public Timestamp today;

	public Timestamp yesterday;

	public Timestamp tomorrow;

	public Timestamp endOfTomorrow;

	public Timestamp in7days;

	public Timestamp thisMonthBegin;

	public Timestamp thisMonthEnd;

	/**
	 * NOTE: set calendar time zone if necessary
	 */
	public TrackerItemDeadlines(UserDto user) {
		this(user, null);
	}

	/**
	 * NOTE: set calendar time zone if necessary
	 */
	public TrackerItemDeadlines(UserDto user, Date anchor) {

		// A null user leaves the zone null, and that null is passed straight to AnchoredPeriod.
		TimeZone tz = user != null ? user.getTimeZone() : null;

		Date[] thisMonth = AnchoredPeriod.THIS_MONTH.getEdges(anchor, tz);
		thisMonthBegin = new Timestamp(thisMonth[0].getTime());
		thisMonthEnd = new Timestamp(thisMonth[1].getTime());

		today = new Timestamp(AnchoredPeriod.TODAY.getEdge(AnchoredPeriod.Edge.Begin, anchor, tz).getTime());
		// These are fixed 24-hour offsets from the start of today, so on a daylight-saving change
		// day they need not land on local midnight. Example: tomorrow is today plus 86400000 ms,
		// endOfTomorrow plus 172800000 ms, and in7days plus 604800000 ms.
		yesterday = new Timestamp(today.getTime() - (1000L * 60 * 60 * 24));
		tomorrow = new Timestamp(today.getTime() + (1000L * 60 * 60 * 24));
		endOfTomorrow = new Timestamp(today.getTime() + (1000L * 60 * 60 * 24 * 2));
		in7days = new Timestamp(today.getTime() + (1000L * 60 * 60 * 24 * 7));
		// now is the exact anchor instant, not a day boundary, so overdue and delayed checks
		// compare against that instant.
		now = new Timestamp(anchor != null ? anchor.getTime() : System.currentTimeMillis());
	}

	/**
	 * Puts the deadline timestamps into the specified {@link Map} of parameters.
	 * 
	 * @param parameters
	 *            will be returned, a new map is created if null
	 * @return the specified {@link Map} of parameters containing the deadline timestamps
	 */
	public Map<String, Object> addTo(Map<String, Object> parameters) {
		if (parameters == null) {
			// The capacity of 8 matches the eight keys put below; in a caller-supplied map,
			// existing entries under these keys are overwritten.
			parameters = new HashMap<String, Object>(8);
		}

		parameters.put("now", now);
		parameters.put("today", today);
		parameters.put("yesterday", yesterday);
		parameters.put("tomorrow", tomorrow);
		parameters.put("endOfTomorrow", endOfTomorrow);
		parameters.put("in7days", in7days);
		parameters.put("thisMonthBegin", thisMonthBegin);
		parameters.put("thisMonthEnd", thisMonthEnd);

		return parameters;
	}

	public boolean isOvertime(TrackerItemDto item) {
		// Overtime needs both values set and spent strictly above the estimate; equal values are
		// not overtime.
		return item != null && item.getEstimatedMillis() != null && item.getSpentMillis() != null
			&& item.getEstimatedMillis().compareTo(item.getSpentMillis()) < 0;
	}

	public boolean isDelayed(TrackerItemDto item) {
		// Delayed means the item started before now, is not resolved or closed, and has no
		// positive spent time; a null spent value counts as none.
		return item != null && item.getStartDate() != null && !item.isResolvedOrClosed()
			&& item.getStartDate().before(now) && (item.getSpentMillis() == null || item.getSpentMillis() <= 0);
	}

	public boolean isOverdue(TrackerItemDto item) {
		return item != null && item.getEndDate() != null && !item.isResolvedOrClosed()
			&& item.getEndDate().before(now);
	}

	public boolean isDueToday(TrackerItemDto item) {
		// Half-open range from today to tomorrow: an end date exactly at tomorrow's start counts
		// as due tomorrow, not today.
		return item != null && item.getEndDate() != null && !item.getEndDate().before(today) && item.getEndDate().before(tomorrow);
	}

	public boolean isDueTodayAndOverdue(TrackerItemDto item) {
		// There is no lower bound and no resolved or closed test, so finished items with past end
		// dates match too, unlike isOverdue.
		return item != null && item.getEndDate() != null && item.getEndDate().before(tomorrow);
	}

	public boolean isDueTomorrow(TrackerItemDto item) {
		return item != null && item.getEndDate() != null && !item.getEndDate().before(tomorrow) && item.getEndDate().before(endOfTomorrow);
	}

	public boolean isDueNext7Days(TrackerItemDto item) {
		// The range starts at the beginning of today and excludes in7days itself.
		return item != null && item.getEndDate() != null && !item.getEndDate().before(today) && item.getEndDate().before(in7days);
	}

	public boolean isDueNext7DaysAndOverdue(TrackerItemDto item) {
		return item != null && item.getEndDate() != null && item.getEndDate().before(in7days);
	}

	public boolean isDueCurrentMonth(TrackerItemDto item) {
		return item != null && item.getEndDate() != null &&
			item.getEndDate().compareTo(thisMonthBegin) >= 0 && item.getEndDate().before(thisMonthEnd);
	}

	/**
	 * @param item
	 *            the item to check
	 * @param timeFilter
	 *            determines which timeframe the start/end date should be in
	 * @return true if the specified <code>item</code> matches the specified <code>timeFilter</code>.
	 */
	public boolean check(TrackerItemDto item, int timeFilter) {
		if (item != null) {
			// Code 0 matches any non-null item; codes outside 0 to 9 fall through to false.
			switch (timeFilter) {
				case 0:
					return true;
				case 1:
					return isOverdue(item);
				case 2:
					return isDueToday(item);
				case 3:
					return isDueTodayAndOverdue(item);
				case 4:
					return isDueTomorrow(item);
				case 5:
					return isDueNext7Days(item);
				case 6:
					return isDueNext7DaysAndOverdue(item);
				case 7:
					return isDueCurrentMonth(item);
				case 8:
					return isOvertime(item);
				case 9:
					return isDelayed(item);
			}
		}
		return false;
	}
}
