package com.oblavel.codebeamer.struts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateRangeTest {

	private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
	private static final Date NOW = Date.from(Instant.parse("2024-05-10T21:30:00Z")); // 23:30 in Berlin

	@Test
	void pastDurationCoversTheLastDaysAndTodayInTheUsersTimeZone() {
		// -7 reaches back seven days before today. The range runs from 00:00 Berlin on May 3rd to
		// 00:00 after May 10th, eight calendar days in all.
		DateRange range = new DateRange("-7", BERLIN, NOW);

		assertEquals(Date.from(Instant.parse("2024-05-02T22:00:00Z")), range.getBegin()); // May 3rd 00:00 Berlin
		assertEquals(Date.from(Instant.parse("2024-05-10T22:00:00Z")), range.getEnd()); // May 11th 00:00 Berlin
		assertTrue(range.isDuration());
		assertEquals("-7", range.getDuration());
		assertTrue(range.isRangeValid());
	}

	@Test
	void futureDurationStartsToday() {
		// +3 starts at 00:00 Berlin today (May 10th) and ends at 00:00 after May 13th: today plus
		// three days.
		DateRange range = new DateRange("+3", BERLIN, NOW);

		assertEquals(Date.from(Instant.parse("2024-05-09T22:00:00Z")), range.getBegin());
		assertEquals(Date.from(Instant.parse("2024-05-13T22:00:00Z")), range.getEnd());
	}

	@Test
	void durationThatIsNoNumberOfDaysIsRejected() {
		// e.g. the "all" choice of the search box: callers fall back to the entered dates
		assertThrows(IllegalArgumentException.class, () -> new DateRange("all", BERLIN));
	}

	@Test
	void rangeOfDatesIsInvalidOnlyIfItEndsBeforeItBegins() {
		Date may1 = Date.from(Instant.parse("2024-05-01T00:00:00Z"));
		Date may2 = Date.from(Instant.parse("2024-05-02T00:00:00Z"));

		assertTrue(new DateRange(may1, may2).isRangeValid());
		assertFalse(new DateRange(may2, may1).isRangeValid());
		// A missing end leaves the range open and still valid.
		assertTrue(new DateRange(may2, null).isRangeValid());
		// A range built from dates has no duration.
		assertNull(new DateRange(may1, may2).getDuration());
	}
}
