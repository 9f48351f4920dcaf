package com.oblavel.codebeamer.persistence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar.Day;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar.Hours;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Work days and work time of a calendar: Monday to Friday 8:00-12:00 and 13:00-17:00 (GMT+1),
 * New Year's day a holiday, New Year's Eve a half day.
 */
public class WorkTimeCalendarTest {

	/**
	 * A fixed offset has no daylight saving, so the expected instants never shift.
	 */
	private static final TimeZone MET = TimeZone.getTimeZone("GMT+1");

	/**
	 * The valid-from and valid-until values are null, so these entries carry no validity range.
	 */
	private static class Entry implements Day {
		private final int date;
		private final int state;
		private final List<Hours> hours;
		private final String description;

		Entry(int date, int state, List<Hours> hours, String description) {
			this.date = date;
			this.state = state;
			this.hours = hours;
			this.description = description;
		}

		public int getDate() { return date; }
		public int getState() { return state; }
		public List<Hours> getHours() { return hours; }
		public Integer getValidFrom() { return null; }
		public Integer getValidUntil() { return null; }
		public String getDescription() { return description; }
	}

	/**
	 * Weekday entries use the Calendar constants 2 to 6, for Monday to Friday. Date entries use
	 * month * 100 + day, so 101 is 1 January and 1231 is 31 December. State 1 is a workday and
	 * state 2 a holiday.
	 */
	private static WorkTimeCalendar calendar() {
		List<Hours> hours = Arrays.asList(new Hours("8:00", "12:00", MET), new Hours("13:00", "17:00", MET));
		List<Day> entries = new ArrayList<Day>();
		for (int weekday = Calendar.MONDAY; weekday <= Calendar.FRIDAY; weekday++) {
			entries.add(new Entry(weekday, 1, hours, null));
		}
		entries.add(new Entry(101, 2, null, "New year"));
		entries.add(new Entry(1231, 0, Collections.singletonList(new Hours("8:00", "12:00", MET)), "New year's eve"));
		return new WorkTimeCalendar(entries);
	}

	/**
	 * clear() zeroes seconds and milliseconds, so the getTimeInMillis comparisons are exact. The
	 * month is zero-based.
	 */
	private static Calendar at(TimeZone zone, int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance(zone);
		cal.clear();
		cal.set(year, month, day, hour, minute);
		return cal;
	}

	@Test
	public void scrollsWorkTimeOverWeekendHolidayAndHalfDay() {
		WorkTimeCalendar worktime = calendar();
		// Fri 28 Dec 2007 15:30: 1.5h left, Mon 31 Dec only 4h, 1 Jan a holiday, so 8h end Wed 2 Jan 10:30
		Calendar date = at(MET, 2007, Calendar.DECEMBER, 28, 15, 30);
		worktime.scroll(date, 8, TimeUnit.HOURS);
		assertEquals(at(MET, 2008, Calendar.JANUARY, 2, 10, 30).getTimeInMillis(), date.getTimeInMillis());

		// Back 4h from Wed 10:30: 2.5h goes to 8:00 that morning, 1 Jan is skipped, and the
		// remaining 1.5h ends at 10:30 on the half day, which closes at 12:00.
		worktime.scroll(date, -4, TimeUnit.HOURS);
		assertEquals(at(MET, 2007, Calendar.DECEMBER, 31, 10, 30).getTimeInMillis(), date.getTimeInMillis());

		// The work time between the two instants equals the 8h scrolled.
		assertEquals(TimeUnit.HOURS.toMillis(8), worktime.getWorkTimeBetween(at(MET, 2007, Calendar.DECEMBER, 28, 15, 30), at(MET, 2008, Calendar.JANUARY, 2, 10, 30)));
	}

	@Test
	public void workHoursKeepTheirInstantInOtherTimeZones() {
		WorkTimeCalendar worktime = calendar();
		// Sunday 9:00 at GMT-8; Monday 8:00 at GMT+1 is Sunday 23:00 there, so one hour ends at midnight
		TimeZone pst = TimeZone.getTimeZone("GMT-8");
		Calendar date = at(pst, 2007, Calendar.DECEMBER, 30, 9, 0);
		worktime.scroll(date, 1, TimeUnit.HOURS);
		assertEquals(at(pst, 2007, Calendar.DECEMBER, 31, 0, 0).getTimeInMillis(), date.getTimeInMillis());
	}

	@Test
	public void moreSpecificEntriesOverrideTheWeekday() {
		WorkTimeCalendar worktime = calendar();
		Calendar newYear = at(MET, 2008, Calendar.JANUARY, 1, 12, 0); // a Tuesday
		assertFalse(worktime.isWorkday(newYear));
		assertEquals("New year", worktime.getEntry(newYear).getDescription());

		// a state 0 entry keeps the weekday's state but has its own hours
		Calendar newYearsEve = at(MET, 2007, Calendar.DECEMBER, 31, 12, 0);
		assertTrue(worktime.isWorkday(newYearsEve));
		assertEquals(1, worktime.getEntry(newYearsEve).getHours().size());

		Calendar christmasEve = at(MET, 2008, Calendar.DECEMBER, 24, 12, 0); // a Wednesday
		worktime.scrollWorkdays(christmasEve, 3);
		assertEquals(29, christmasEve.get(Calendar.DAY_OF_MONTH)); // Thu, Fri, then Monday
		christmasEve.set(Calendar.MINUTE, 30); // lunch break
		// 12:30 falls in the lunch break, so scrolling forward moves to the next range's start.
		worktime.scrollToHours(christmasEve, true);
		assertEquals(13, christmasEve.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, christmasEve.get(Calendar.MINUTE));
	}

	@Test
	public void hoursAreStoredAsSecondsAfterMidnightGmt() {
		TimeZone mesz = TimeZone.getTimeZone("GMT+2");
		// 8:00 at GMT+2 is 6:00 GMT, which is 21600 s.
		assertEquals(6 * 3600, Hours.parse("08:00", mesz));
		// 6:00 GMT is 23:00 of the previous day at GMT-7. The leading "-" marks that day.
		assertEquals("-23:00", Hours.format(6 * 3600, TimeZone.getTimeZone("GMT-7")));
		// "24:00" round-trips as the end of the day, not as 0:00.
		assertEquals("24:00", Hours.format(Hours.parse("24:00", mesz), mesz));
		// 3:00 at GMT-11 is 14:00 GMT. Each "-" goes back one day, so the result is 14 - 48 = -34
		// hours.
		assertEquals(-34 * 3600, Hours.parse("--3:00", TimeZone.getTimeZone("GMT-11")));

		// An end before its start is rejected, as is a start with a day prefix.
		assertThrows(IllegalArgumentException.class, () -> new Hours("17:00", "13:00", MET));
		assertThrows(IllegalArgumentException.class, () -> new Hours("-8:00", "12:00", MET));
		assertThrows(IllegalArgumentException.class, () -> WorkTimeCalendar.validate(new Entry(1128, 0,
				Arrays.asList(new Hours("8:00", "12:00", MET), new Hours("13:00", "17:00", MET), new Hours("18:00", "+17:00", MET)), null)));
		// 230 would be 30 February.
		assertThrows(IllegalArgumentException.class, () -> WorkTimeCalendar.validate(new Entry(230, 2, null, null)));
	}
}
