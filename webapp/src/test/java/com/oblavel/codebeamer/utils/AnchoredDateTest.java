package com.oblavel.codebeamer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class AnchoredDateTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private static Date utc(int year, int month, int day, int hour) {
		Calendar cal = new GregorianCalendar(UTC);
		cal.clear();
		// Months here count from 1, Calendar's from 0. clear() zeroes the fields not set.
		cal.set(year, month - 1, day, hour, 0);
		return cal.getTime();
	}

	@Test
	void decodesWhatItPrintsAndComputesTheEdge() {
		AnchoredDate endOfNextMonth = AnchoredDate.decode("End of next month");
		assertEquals(AnchoredDate.END_OF_NEXT_MONTH, endOfNextMonth);
		assertEquals("End of next month", endOfNextMonth.toString());
		assertEquals(endOfNextMonth, AnchoredDate.decode(endOfNextMonth.toString()));
		// the end edge is the begin of the following unit
		assertEquals(utc(2024, 3, 1, 0), endOfNextMonth.getDate(utc(2024, 1, 31, 15), UTC));

		AnchoredDate beginOfLast3Days = AnchoredDate.decode("at the begin of last 3 days");
		assertEquals("Begin of last 3 days", beginOfLast3Days.toString());
		// Last 3 days include the current one: from 29 February 10:00 the begin is 27 February
		// 00:00.
		assertEquals(utc(2024, 2, 27, 0), beginOfLast3Days.getDate(utc(2024, 2, 29, 10), UTC));
	}

	@Test
	void rejectsTextsThatAreNoAnchoredDate() {
		assertThrows(IllegalArgumentException.class, () -> AnchoredDate.decode("2024-01-31"));
		assertThrows(IllegalArgumentException.class, () -> AnchoredDate.decode("End of"));
	}

	@Test
	void unitsStartAtTheirBeginAndAcceptPlurals() {
		// Units are trimmed, ignore case and accept plurals. An unknown unit gives null, not an
		// exception.
		assertEquals(CalendarUnit.Week, CalendarUnit.decode(" weeks "));
		assertEquals(null, CalendarUnit.decode("fortnight"));
		assertEquals(utc(2024, 1, 1, 0), CalendarUnit.Year.getBegin(utc(2024, 7, 15, 12), UTC).getTime());
		Calendar week = CalendarUnit.Week.getBegin(utc(2024, 2, 29, 12), UTC);
		// The week's begin is compared with the calendar's own first day of the week, which
		// depends on the locale.
		assertEquals(week.getFirstDayOfWeek(), week.get(Calendar.DAY_OF_WEEK));
		assertEquals(0, week.get(Calendar.HOUR_OF_DAY));
	}
}
