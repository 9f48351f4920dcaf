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
 * Time related restriction helper for tracker items.
 *
 */
public class TrackerItemDeadlines {

	public Timestamp now, today, yesterday, tomorrow, endOfTomorrow, in7days, thisMonthBegin, thisMonthEnd;

	public TrackerItemDeadlines(UserDto user) {
		this(user, null);
	}

	/**
	 * Computes every edge once, from the anchor or from the current time when the anchor is null,
	 * in the user's time zone. A null user passes a null zone. Later checks compare against these
	 * fixed values, so one instance gives consistent answers across a whole run.
	 */
	public TrackerItemDeadlines(UserDto user, Date anchor) {
		TimeZone tz = user != null ? user.getTimeZone() : null;
		Date[] thisMonth = AnchoredPeriod.THIS_MONTH.getEdges(anchor, tz);
		thisMonthBegin = new Timestamp(thisMonth[0].getTime());
		thisMonthEnd = new Timestamp(thisMonth[1].getTime());
		today = new Timestamp(AnchoredPeriod.TODAY.getEdge(AnchoredPeriod.Edge.Begin, anchor, tz).getTime());
		// Offsets are fixed multiples of 86,400,000 ms from the start of today. For example,
		// in7days = today + 604,800,000 ms, which still fits in an int.
		yesterday = new Timestamp(today.getTime() - (24 * 60 * 60 * 1000));
		tomorrow = new Timestamp(today.getTime() + (24 * 60 * 60 * 1000));
		endOfTomorrow = new Timestamp(today.getTime() + (2 * 24 * 60 * 60 * 1000));
		in7days = new Timestamp(today.getTime() + (7 * 24 * 60 * 60 * 1000));
		// now is the exact anchor instant, not a day edge. isOverdue and isDelayed compare against
		// this instant, while the isDue* checks use day edges.
		now = new Timestamp(anchor != null ? anchor.getTime() : System.currentTimeMillis());
	}

	/**
	 * Fills the given map, or a new one when null. Any existing entries with these keys are
	 * overwritten.
	 */
	public Map<String,Object> addTo(Map<String,Object> parameters) {
		if (parameters == null) {
			parameters = new HashMap<String,Object>(8);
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

	/**
	 * Tells whether a tracker item will consume more hours than planned.
	 */
	public boolean isOvertime(TrackerItemDto item) {
		// Only a strict excess counts: spent equal to the estimate is not overtime. Either value
		// missing gives false.
		return item != null && item.getEstimatedHours() != null && item.getSpentHours() != null && item.getEstimatedHours().compareTo(item.getSpentHours()) < 0;
	}

	/**
	 * Tells whether a task should have been started but has not yet begun.
	 */
	public boolean isDelayed(TrackerItemDto item) {
		// A task counts as not begun when spent hours are null or below 0.01.
		return item != null && item.getStartDate() != null && !item.isResolvedOrClosed() && item.getStartDate().before(now) && (item.getSpentHours() == null || item.getSpentHours() < 0.01);
	}

	/**
	 * Tells whether a task is not completed passing its scheduled completion date.
	 */
	public boolean isOverdue(TrackerItemDto item) {
		return item != null && item.getEndDate() != null && !item.isResolvedOrClosed() && item.getEndDate().before(now);
	}

	/**
	 * Tells whether the given date is due today and not overdue.
	 */
	public boolean isDueToday(TrackerItemDto item) {
		// Half-open range [today, tomorrow): an end date exactly at tomorrow's start belongs to
		// isDueTomorrow.
		return item != null && item.getEndDate() != null && !item.getEndDate().before(today) && item.getEndDate().before(tomorrow);
	}

	/**
	 * Tells whether the given date is due today or is overdue.
	 */
	public boolean isDueTodayAndOverdue(TrackerItemDto item) {
		return item != null && item.getEndDate() != null && item.getEndDate().before(tomorrow);
	}

	/**
	 * Tells whether a task is due to be completed tomorrow.
	 */
	public boolean isDueTomorrow(TrackerItemDto item) {
		return item != null && item.getEndDate() != null && !item.getEndDate().before(tomorrow) && item.getEndDate().before(endOfTomorrow);
	}

	/**
	 * Tells whether a task is due to be completed within the next 7 days.
	 */
	public boolean isDueNext7Days(TrackerItemDto item) {
		return item != null && item.getEndDate() != null && !item.getEndDate().before(today) && item.getEndDate().before(in7days);
	}

	/**
	 * Tells whether a task is due to be completed within the next 7 days or has already overdue.
	 */
	public boolean isDueNext7DaysAndOverdue(TrackerItemDto item) {
		return item != null && item.getEndDate() != null && item.getEndDate().before(in7days);
	}

	/**
	 * Tells whether a task is due to be completed within remaining days of the current month.
	 */
	public boolean isDueCurrentMonth(TrackerItemDto item) {
		// The month begin is inclusive and thisMonthEnd itself is excluded, like the other ranges.
		return item != null && item.getEndDate() != null && 0 <= item.getEndDate().compareTo(thisMonthBegin) && item.getEndDate().before(thisMonthEnd);
	}

	/**
	 * Checks a tracker item.
	 *
	 * @param item tracker item to check.
	 * @param timeFilter the type of the check.
	 * @return true if the checked criteria is fulfilled, false otherwise.
	 */
	public boolean check(TrackerItemDto item, int timeFilter) {
		if (item != null) {
			switch(timeFilter) {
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
