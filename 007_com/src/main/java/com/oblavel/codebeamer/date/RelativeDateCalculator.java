package com.oblavel.codebeamer.date;

import org.apache.commons.lang3.Validate;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Calculates the boundary dates of relative date ranges.
 */
public class RelativeDateCalculator {

	/** The current datetime used by calculations as start reference */
	private final DateTime now;

	/**
	 * Creates a new {@link RelativeDateCalculator}.
	 * @param now the current datetime used by calculations as start reference.
	 */
	public RelativeDateCalculator(final DateTime now) {
		// A fixed reference instant makes every boundary reproducible and lets tests pin "today".
		Validate.notNull(now);
		this.now = now;
	}

	/**
	 * Calculates {@link DateTime} with the given adjustment.
	 * @param adjustment the adjustment
	 * @param boundary the boundary (upper or lower side of the range)
	 * @return the start of the day for the lower boundary, or 23:59:59 of the day for the upper boundary
	 */
	public DateTime calculateRelativeDate(final DateRangeAdjustment adjustment, final Boundary boundary) {

		Validate.notNull(adjustment);
		Validate.notNull(boundary);

		// Only the date part of now is used; the time of day is discarded before any arithmetic.
		LocalDate today = now.toLocalDate();

		int value = adjustment.getValue();
		
		LocalDate localDate;
		
		// A zero amount means the current period: whole today, this week, month, quarter or year,
		// rather than a shifted single day.
		if (value == 0) {
			
			if ('d' == adjustment.getUnit()) {
				
				localDate = today;
				
			} else if ('q' == adjustment.getUnit()) {
				
				QuarterCalculator qc = new QuarterCalculator(today.toDateTimeAtCurrentTime());
				
				if (boundary.equals(Boundary.LOWER)) {
					localDate = new LocalDate(qc.getQuarterBeginDate());
				} else {
					localDate = new LocalDate(qc.getQuarterEndDate());
				}
				
			} else {
			
				Interval interval;
				
				switch (adjustment.getUnit()) {
				case 'w':
					interval = today.toDateTimeAtCurrentTime().weekOfWeekyear().toInterval();
					break;
				case 'm':
					interval = today.toDateTimeAtCurrentTime().monthOfYear().toInterval();
					break;
				case 'y':
					interval = today.toDateTimeAtCurrentTime().year().toInterval();
					break;
				default:
					// Other units fall back to the interval of the current day.
					interval = today.toDateTimeAtCurrentTime().dayOfWeek().toInterval();
					break;
				}
				
				if (boundary.equals(Boundary.LOWER)) {
					localDate = new LocalDate(interval.getStart());
				} else {
					// Interval ends are exclusive, so one millisecond back lands on the last day
					// of the period instead of the first day of the next.
					localDate = new LocalDate(interval.getEnd().minusMillis(1));
				}
				
			}
		
		} else if (adjustment.isAddition()) { // adding
			
			switch (adjustment.getUnit()) {
			case 'd':
				localDate = today.plusDays(value);
				break;
			case 'w':
				localDate = today.plusWeeks(value);
				break;
			case 'm':
				localDate = today.plusMonths(value);
				break;
			case 'y':
				localDate = today.plusYears(value);
				break;
			case 'q':
				QuarterCalculator qc = new QuarterCalculator(today.toDateTimeAtCurrentTime());
				if (boundary.equals(Boundary.LOWER)) {
					localDate = new LocalDate(qc.getQuarterBeginDateOfFutureQuarters(value));
				} else {
					localDate = new LocalDate(qc.getQuarterEndDateOfFutureQuarters(value));
				}
				break;
			default:
				localDate = today.plusDays(value);
				break;
			}
			
		} else { // subtracting
			
			switch (adjustment.getUnit()) {
			case 'd':
				localDate = today.minusDays(value);
				break;
			case 'w':
				localDate = today.minusWeeks(value);
				break;
			case 'm':
				localDate = today.minusMonths(value);
				break;
			case 'y':
				localDate = today.minusYears(value);
				break;
			case 'q':
				QuarterCalculator qc = new QuarterCalculator(today.toDateTimeAtCurrentTime());
				if (boundary.equals(Boundary.LOWER)) {
					localDate = new LocalDate(qc.getQuarterBeginDateOfEarlierQuarters(value));
				} else {
					localDate = new LocalDate(qc.getQuarterEndDateOfEarlierQuarters(value));
				}
				break;
			default:
				// Unknown units here add rather than subtract the value, matching the addition
				// branch's fallback.
				localDate = today.plusDays(value);
				break;
			}
			
		}

		DateTime result;
		
		// The lower bound starts at 00:00 and the upper bound ends at 23:59:59 on the computed
		// day, so e.g. -1d..+0d spans all of yesterday and today up to the last whole second.
		if (boundary.equals(Boundary.LOWER)) {
			result = localDate.toDateTimeAtStartOfDay();
		} else {
			result = localDate.toDateTime(new LocalTime(23, 59, 59));
		}

		return result;
	
	}
	
}
