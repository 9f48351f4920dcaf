/*
 * Defines preset date ranges for cardboard filters. Each constant moves a reference date back by a
 * number of hours and can snap that start to midnight. The range then ends either at the midnight
 * after the start day or at the present moment.
 */
package com.oblavel.codebeamer.controller.support.cardboard;

import com.oblavel.codebeamer.utils.dateprovider.CurrentDateProvider;
import com.oblavel.codebeamer.utils.dateprovider.DateProvider;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public enum CardboardDateFilter {
	today(0, true, true, "Today"),
	yesterday(24, true, true, "Yesterday"),
	last24Hours(24, false, false, "Last 24 Hours"),
	last48Hours(48, false, false, "Last 48 Hours"),
	last3Days(72, true, false, "Last 3 Days"),
	last7Days(168, true, false, "Last 7 Days"),
	last30Days(720, true, false, "Last 30 Days");

	private boolean fromMidnight;
	private boolean toMidnight;
	private int hoursFromToday;
	private String labelCode;

	CardboardDateFilter(int hoursFromToday, boolean fromMidnight, boolean toMidnight, String labelCode) {
		this.hoursFromToday = hoursFromToday;
		this.fromMidnight = fromMidnight;
		this.labelCode = labelCode;

        this.toMidnight = toMidnight;
    }

	public Date getStartDate(DateProvider relativeTo) {
		if (relativeTo == null) {
			relativeTo = new CurrentDateProvider();
		}

		// Example: last3Days moves the reference back 72 hours and, because fromMidnight is true,
		// truncates to the start of that day, while last24Hours keeps the exact time.
		Date date = DateUtils.addHours(relativeTo.getDate(), -1 * hoursFromToday);
		if (fromMidnight) {
			date = DateUtils.truncate(date, Calendar.DATE);
		}
		return date;
	}

	public Date getEndDate(DateProvider relativeTo) {
		// Otherwise the end is the system clock's present time, regardless of relativeTo.
		if (!toMidnight) {
			return new Date();
		}

		Date start = getStartDate(relativeTo);
		return DateUtils.truncate(DateUtils.addDays(start, 1), Calendar.DATE);
	}

	public String getLabelCode() {
		return labelCode;
	}

	public String getName() {
		return name();
	}
}
