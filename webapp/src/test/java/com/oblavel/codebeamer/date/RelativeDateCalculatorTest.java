package com.oblavel.codebeamer.date;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class RelativeDateCalculatorTest {

	/**
	 * The clock is fixed at 2026-02-14 10:30 UTC, so the current quarter is January to March and
	 * every expected date below follows from that day.
	 */
	private final RelativeDateCalculator calculator = new RelativeDateCalculator(new DateTime(2026, 2, 14, 10, 30, DateTimeZone.UTC));

	/**
	 * Keeps only the date of the bound. "+" counts quarters forward and any other sign counts them
	 * backward.
	 */
	private String bound(String sign, int quarters, Boundary boundary) {
		return calculator.calculateRelativeDate(new DateRangeAdjustment("+".equals(sign), quarters, DateRangeAdjustment.QUARTER), boundary).toLocalDate().toString();
	}

	@Test
	void quarterBoundsAreTheCalendarQuartersAroundToday() {
		assertEquals("2026-01-01", bound("+", 0, Boundary.LOWER));
		assertEquals("2026-03-31", bound("+", 0, Boundary.UPPER));
		// earlier quarters reach into the previous year
		assertEquals("2025-10-01", bound("-", 1, Boundary.LOWER));
		// Two quarters back from the first quarter of 2026 is the third quarter of 2025, which
		// starts on 2025-07-01.
		assertEquals("2025-07-01", bound("-", 2, Boundary.LOWER));
		assertEquals("2025-12-31", bound("-", 1, Boundary.UPPER));
		assertEquals("2026-04-01", bound("+", 1, Boundary.LOWER));
		assertEquals("2026-06-30", bound("+", 1, Boundary.UPPER));
	}
}
