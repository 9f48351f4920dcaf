package com.oblavel.codebeamer.date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Calculates the bounds of calendar quarters (January-March, April-June, July-September,
 * October-December) relative to the quarter of a reference date.
 */
public class QuarterCalculator {

	private final DateTime date;

	public QuarterCalculator(DateTime date) {
		this.date = date;
	}

	public DateTime getQuarterBeginDate() {
		return getQuarterBegin(0);
	}

	public DateTime getQuarterEndDate() {
		return getQuarterEnd(0);
	}

	public DateTime getQuarterBeginDateOfFutureQuarters(int quarters) {
		return getQuarterBegin(quarters);
	}

	public DateTime getQuarterEndDateOfFutureQuarters(int quarters) {
		return getQuarterEnd(quarters);
	}

	public DateTime getQuarterBeginDateOfEarlierQuarters(int quarters) {
		return getQuarterBegin(-quarters);
	}

	public DateTime getQuarterEndDateOfEarlierQuarters(int quarters) {
		return getQuarterEnd(-quarters);
	}

	/**
	 * @return the start of the first day of the quarter that lies the given number of quarters after
	 *         (or, if negative, before) the quarter of the reference date
	 */
	private DateTime getQuarterBegin(int quarters) {
		// Integer division maps the month to its quarter's first month, e.g. May: 1 + 3 * ((5 - 1)
		// / 3) = 4, so April 1.
		LocalDate quarterBegin = new LocalDate(date.getYear(), 1 + 3 * ((date.getMonthOfYear() - 1) / 3), 1);
		// plusMonths carries over the year, e.g. an October date with quarters 1 gives January 1
		// of the next year, at the start of day in the date's zone.
		return quarterBegin.plusMonths(3 * quarters).toDateTimeAtStartOfDay(date.getZone());
	}

	/**
	 * @return the last millisecond of that quarter
	 */
	private DateTime getQuarterEnd(int quarters) {
		// One millisecond before the next quarter's start, e.g. 23:59:59.999 on March 31.
		return getQuarterBegin(quarters + 1).minusMillis(1);
	}
}
