/*
 * Exercises FancyDate parsing and display and the FancyDateFormat factory, with and without a
 * UserDto that carries a time zone and date patterns. Parsing is expected to accept the user's
 * pattern, a year-less short form of it, ISO year-month-day input regardless of user settings, and
 * relative inputs such as "now", "+1" and "-1". Display is expected to shift into the user's time
 * zone, to shorten recent dates to "Today" or "Yesterday" plus time, and to drop the year for
 * other dates in the current year. Expectations about the current day and year derive from the
 * clock read in setUp.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDate;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.TestCase;

import org.apache.commons.lang.time.FastDateFormat;

public class FancyDateTests extends TestCase {
	/**
	 * Set fresh before each test; expectations for "today" and the current year are read from it.
	 */
	private Calendar today;

    @Override
    public void setUp() throws Exception {
            super.setUp();
        
        today = Calendar.getInstance();

    }

	public void testFancyDateFormat() {
		// The cast picks the UserDto overload; a null user and null locale are expected to fall
		// back to the JVM default time zone and locale.
		FancyDateFormat fmt = FancyDateFormat.getInstance((UserDto)null, null);
		
		assertNotNull(fmt);
		assertEquals(TimeZone.getDefault(), fmt.getTimeZone());
		assertEquals(Locale.getDefault(), fmt.getLocale());
		
		FancyDateFormat fmt2 = FancyDateFormat.getInstance(null, null, null);
		
		// assertSame demands the identical object, so both overloads must return one shared
		// default instance rather than new ones.
		assertSame(fmt, fmt2);
	}

	public void testUserDependent() {
		UserDto user = new UserDto();
		user.setDateFormatPattern("MM/dd/yyyy");
		
		final int currentYear = today.get(Calendar.YEAR); 
		  
		//test mm/dd/yyyy with a 4 digit year
		Date date = FancyDate.getInstance("12/01/2006", user);

		assertNotNull(date);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		// Calendar.MONTH is zero-based, so 11 is December: "12/01/2006" read as MM/dd/yyyy is the
		// first of December.
		assertEquals(2006, cal.get(Calendar.YEAR));
		assertEquals(11, cal.get(Calendar.MONTH));
		assertEquals(1, cal.get(Calendar.DAY_OF_MONTH));

		//test mm/dd typical US style
		date = FancyDate.getInstance("02/28/2006", user);

		assertNotNull(date);
		
		cal.setTime(date);
		assertEquals(2006, cal.get(Calendar.YEAR));
		assertEquals(1, cal.get(Calendar.MONTH));
		assertEquals(28, cal.get(Calendar.DAY_OF_MONTH));
		
		//test mm/dd/yyyy without year
		date = FancyDate.getInstance("02/28", user);

		assertNotNull(date);
		
		cal.setTime(date);
		// The input has no year, so the current year is expected to be filled in.
		assertEquals(currentYear, cal.get(Calendar.YEAR));
		assertEquals(1, cal.get(Calendar.MONTH));
		assertEquals(28, cal.get(Calendar.DAY_OF_MONTH));
		
		//test yyyy-mm-dd typical ISO style
		date = FancyDate.getInstance("2006-02-28", user);

		assertNotNull(date);
		
		cal.setTime(date);
		// ISO input parses even though the user's pattern is MM/dd/yyyy.
		assertEquals(2006, cal.get(Calendar.YEAR));
		assertEquals(1, cal.get(Calendar.MONTH));
		assertEquals(28, cal.get(Calendar.DAY_OF_MONTH));
		
		//switch to dd.MM.yyyy typical european style
		user.setDateFormatPattern("dd.MM.yyyy");
		
		//test dd.MM.yyyy with a 4 digit year 
		date = FancyDate.getInstance("29.03.2006", user);

		assertNotNull(date);
		
		cal.setTime(date);
		assertEquals(2006, cal.get(Calendar.YEAR));
		assertEquals(2, cal.get(Calendar.MONTH));
		assertEquals(29, cal.get(Calendar.DAY_OF_MONTH));
		
		//test dd.mm typical european style without year
		date = FancyDate.getInstance("12.9", user);

		assertNotNull(date);
		
		cal.setTime(date);
		assertEquals(currentYear, cal.get(Calendar.YEAR));
		// In "12.9" the day comes first, as in dd.MM, giving day 12 and MONTH 8 (September); a
		// single-digit month is accepted.
		assertEquals(8, cal.get(Calendar.MONTH));
		assertEquals(12, cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public void testUserTimeZone() {
		UserDto alaska = new UserDto();
		alaska.setTimeZonePattern("US/Alaska");
		alaska.setDateFormatPattern("MM/dd/yyyy");
		alaska.setDateTimeFormatPattern("MM/dd/yyyy HH:mm");
		
		UserDto fijian = new UserDto();
		fijian.setTimeZonePattern("Pacific/Fiji");
		fijian.setDateFormatPattern("MM/dd/yyyy");
		fijian.setDateTimeFormatPattern("MM/dd/yyyy HH:mm");
		
		UserDto Frankfurter = new UserDto();
		Frankfurter.setTimeZonePattern("CET");
		Frankfurter.setDateFormatPattern("dd.MM.yyyy");
		Frankfurter.setDateTimeFormatPattern("dd.MM.yyyy HH:mm");
		
		// Alaska is on daylight time (UTC-8) in September, so 08:30 local is 16:30 UTC; toString
		// pads the single digits to the user's MM/dd/yyyy HH:mm pattern.
		FancyDate est = FancyDate.getInstance("9/11/2001 8:30", alaska);
		assertEquals("09/11/2001 08:30", est.toString());
		
		//check CET
		FancyDate cet = new FancyDate(est, Frankfurter, false);
		// The "CET" zone observes daylight saving, UTC+2 in September, so 16:30 UTC shows as 18:30
		// in the dd.MM.yyyy form.
		assertEquals("11.09.2001 18:30", cet.toString());
		
		FancyDate pac = new FancyDate(est, fijian, false);
		// At UTC+12, 16:30 UTC is 04:30 on the following day, hence 09/12.
		assertEquals("09/12/2001 04:30", pac.toString());		
	}

	public void testWithUserButDefaultFormat() {
		UserDto alaska = new UserDto();
		alaska.setTimeZonePattern("US/Alaska");
		alaska.setDateFormatPattern("MM/dd/yyyy");
		alaska.setDateTimeFormatPattern("MM/dd/yyyy HH:mm");
		
		//check if we accept ISO format regardless of user settings
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		
		// The string is ISO formatted in the default time zone while the user is in Alaska; only
		// date fields are compared, and a date-only input is expected at midnight.
		FancyDate def2 = FancyDate.getInstance(fmt.format(today.getTime()), alaska);
		
		Calendar cal = def2.getCalendar();
		assertEquals(today.get(Calendar.YEAR), cal.get(Calendar.YEAR));
		assertEquals(today.get(Calendar.MONTH), cal.get(Calendar.MONTH));
		assertEquals(today.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, cal.get(Calendar.MINUTE));
		
		// Without any user the ISO form must still parse.
		FancyDate def = FancyDate.getInstance("2005-12-30");
		
		Calendar cal2 = def.getCalendar();
		assertEquals(2005, cal2.get(Calendar.YEAR));
		assertEquals(11, cal2.get(Calendar.MONTH));
		assertEquals(30, cal2.get(Calendar.DAY_OF_MONTH));
	}
	
	public void testDefaultFormat() {
		//check the default ISO format
		FancyDate def = FancyDate.getInstance("2001-11-9 13:30");
		
		Calendar cal = def.getCalendar();
		// A single-digit day ("9") is accepted; MONTH 10 is November and the 13:30 time part is
		// kept.
		assertEquals(2001, cal.get(Calendar.YEAR));
		assertEquals(10, cal.get(Calendar.MONTH));
		assertEquals(9, cal.get(Calendar.DAY_OF_MONTH));
		assertEquals(13, cal.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, cal.get(Calendar.MINUTE));
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

		FancyDate def2 = FancyDate.getInstance(fmt.format(today.getTime()));
		// A date-only value for today renders as the bare word, with no time appended.
		assertEquals("Today", def2.toString());

		Calendar cal2 = def2.getCalendar();
		assertEquals(today.get(Calendar.YEAR), cal2.get(Calendar.YEAR));
		assertEquals(today.get(Calendar.MONTH), cal2.get(Calendar.MONTH));
		assertEquals(today.get(Calendar.DAY_OF_MONTH), cal2.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, cal2.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, cal2.get(Calendar.MINUTE));
		
		// Single-digit month and day both parse: "2-5" becomes MONTH 1, day 5.
		FancyDate def3 = FancyDate.getInstance("2006-2-5");
		
		Calendar cal3 = def3.getCalendar();
		assertEquals(2006, cal3.get(Calendar.YEAR));
		assertEquals(1, cal3.get(Calendar.MONTH));
		assertEquals(5, cal3.get(Calendar.DAY_OF_MONTH));
	}

	public void testShortView() {
		SimpleDateFormat hourAndMinute = new SimpleDateFormat("HH:mm");
		
		UserDto frankfurter = new UserDto();
		frankfurter.setTimeZonePattern("CET");
		frankfurter.setDateFormatPattern("dd.MM.yyyy");
		frankfurter.setDateTimeFormatPattern("dd.MM.yyyy HH:mm");
		// The expected clock time must be printed in the user's zone, the zone FancyDate displays
		// in.
		hourAndMinute.setTimeZone(frankfurter.getTimeZone());
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today.getTime());
		
		// With the last flag set, today's instant is expected as "Today" followed by its HH:mm
		// time.
		FancyDate date = new FancyDate(calendar.getTime(), frankfurter, false, true);
		String expected = "Today " + hourAndMinute.format(calendar.getTime());
		assertEquals(expected, date.toString());
		
		//and again for the parsed form
		date = FancyDate.getInstance(FastDateFormat.getInstance("yyyy-MM-dd HH:mm", frankfurter.getTimeZone()).format(calendar.getTime()));
		// The instant is rendered as a yyyy-MM-dd HH:mm string in the user's zone and parsed with
		// no user; the result must display exactly like the constructed one.
		assertEquals(expected, date.toString());
		
		expected = "Today " + hourAndMinute.format(calendar.getTime());
		assertEquals(expected, date.toString());
		
		//and again for the parsed form
		date = FancyDate.getInstance(FastDateFormat.getInstance("yyyy-MM-dd HH:mm", frankfurter.getTimeZone()).format(calendar.getTime()));
		assertEquals(expected, date.toString());
		
		//go back one day
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		// add steps back across month and year boundaries, so this is always yesterday.
		date = new FancyDate(calendar.getTime(), frankfurter, false, true);
		expected = "Yesterday " + hourAndMinute.format(calendar.getTime());
		assertEquals(expected, date.toString());
		
		//and again for the parsed form
		date = FancyDate.getInstance(FastDateFormat.getInstance("yyyy-MM-dd HH:mm", frankfurter.getTimeZone()).format(calendar.getTime()));
		assertEquals(expected, date.toString());

		//go back one more day
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		// Two days back is neither "Today" nor "Yesterday", so only day and month are expected.
		date = new FancyDate(calendar.getTime(), frankfurter, true);
		String formatPattern = "dd.MM";
		// December 30 or 31 two days back means today is the first or second of January, so the
		// date lies in the previous year and the year must be shown.
		if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER && calendar.get(Calendar.DAY_OF_MONTH) >= 30) {
			formatPattern += ".yyyy";
		}
		FastDateFormat dateFormat = FastDateFormat.getInstance(formatPattern, frankfurter.getTimeZone());
		expected = dateFormat.format(date);
		assertEquals(expected, date.toString());
		
		//go back one more year
		calendar.add(Calendar.YEAR, -1);
		// One year further back always falls outside the current year, so the user's full date
		// pattern is expected.
		date = new FancyDate(calendar.getTime(), frankfurter); 
		expected = frankfurter.getDateFormat().format(date);
		assertEquals(expected, date.toString());
	}
	
	public void testRelative() {
		// Null and empty input yield null rather than a date or an exception.
		assertNull(FancyDate.getInstance(null));
		assertNull(FancyDate.getInstance(""));
		
		Date now = FancyDate.getInstance("now");
		assertNotNull (now);
		
		// Signed numbers are offsets from now; comparing with "now" checks only their direction.
		Date tomorrow = FancyDate.getInstance("+1");
		assertNotNull(tomorrow);
		assertTrue(now.before(tomorrow));
		
		Date yesterday = FancyDate.getInstance("-1");
		assertNotNull(yesterday);
		assertTrue(yesterday.before(now));
		
		// A sign followed by non-numeric text is rejected with null.
		assertNull(FancyDate.getInstance("+abc"));
		assertNull(FancyDate.getInstance("-abc"));
		
		int year = today.get(Calendar.YEAR);

		// Year-first forms keep their year with each of the three separators; December 31 of last
		// year is used.
		checkYear(year - 1, FancyDate.getInstance((year - 1) + "-12-31"));
		checkYear(year - 1, FancyDate.getInstance((year - 1) + ".12.31"));
		checkYear(year - 1, FancyDate.getInstance((year - 1) + "/12/31"));
		
		// Month-day forms without a year get the current year filled in.
		checkYear(year, FancyDate.getInstance("12-31"));
		checkYear(year, FancyDate.getInstance("12.31"));
		checkYear(year, FancyDate.getInstance("12/31"));
	}

	/**
	 * Fails on a null parse result, then compares only the year field, read in the default time
	 * zone.
	 */
	private void checkYear(int year, Date date) {
		assertNotNull(date);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		assertEquals(year, cal.get(Calendar.YEAR));
	}
}
