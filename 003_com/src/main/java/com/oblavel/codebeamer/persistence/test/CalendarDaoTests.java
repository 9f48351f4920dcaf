/*
 * Tests the work-time calendar model at four levels: the integer date and time-of-day arithmetic
 * of WorkTimeCalendar and its Hours type, the text forms of CalendarEntryDto, the in-memory
 * WorkTimeCalendar built from a list of entries, and storage through the inherited calendarDao and
 * associationDao. Entry dates use one int for three granularities: 1 to 7 is a Calendar
 * day-of-week constant, MMDD is a yearly date and YYYYMMDD is a single day. Hours values are
 * seconds from UTC midnight, found by subtracting the zone offset of the written time, so they can
 * fall below zero or pass 24h; each leading '-' or '+' in the text form shifts the time by one
 * day. The persistence tests create calendars, fill them through update, read them back and add
 * what they create to the inherited garbage list.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar.Day;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar.Hours;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * CalendarDao tests.
 *
 */
public class CalendarDaoTests extends AbstractPersistenceTests {

	// local test methods ---------------------------------------------------
	
	public void testDateEncoding() {
		// encode packs the parts as year * 10000 + month * 100 + day, so 1963, 11, 28 gives
		// 19631128.
		Integer date = WorkTimeCalendar.encode(1963, 11, 28);
		assertEquals(19631128, date.intValue());
		
		String text = WorkTimeCalendar.toString(date.intValue(), Locale.GERMANY);
		assertEquals("28.11.1963", text);
		text = WorkTimeCalendar.toString(date.intValue(), Locale.US);
		assertEquals("Nov 28, 1963", text);
		
		// A value with no year part, such as 1128, is formatted as day and month only, in the
		// locale's order.
		text = WorkTimeCalendar.toString(1128, Locale.GERMANY);
		assertEquals("28.Nov.", text);
		text = WorkTimeCalendar.toString(1128, Locale.US);
		assertEquals("Nov 28", text);
		
		// Values up to 7 are read as Calendar day-of-week constants: 4 is Calendar.WEDNESDAY and 7
		// is Calendar.SATURDAY, named in the locale's language.
		text = WorkTimeCalendar.toString(4, Locale.GERMANY);
		assertEquals("Mittwoch", text);
		text = WorkTimeCalendar.toString(7, Locale.US);
		assertEquals("Saturday", text);
	}
	
	public void testTimeOfDayConversion() {
		TimeZone mesz = TimeZone.getTimeZone("GMT+2");
		// parse subtracts the zone's offset from the written time: 8:00 at GMT+2 is 6h UTC, which
		// is 21600 seconds.
		int offset = Hours.parse("08:00", mesz);
		assertEquals(21600, offset);
		
		// back and forth
		TimeZone pst = TimeZone.getTimeZone("GMT-7");
		// format adds the target zone's offset back: 6h - 7h = -1h, written as '-23:00', which is
		// 23:00 on the day before.
		String LAtime = Hours.format(offset, pst);
		assertEquals("-23:00", LAtime);
		
		// 24:00 is accepted as a time: 24h - 2h = 22h, and format writes it back as '24:00'.
		offset = Hours.parse("24:00", mesz);
		assertEquals(22 * 60 * 60, offset);
		assertEquals("24:00", Hours.format(offset, mesz));
		
		// The prefixed text parses back: -23:00 at GMT-7 is -1h + 7h = 6h, the same 21600, shown
		// at GMT+2 without a leading zero.
		offset = Hours.parse(LAtime, pst);
		assertEquals(21600, offset);
		String Stime = Hours.format(offset, mesz);
		assertEquals("8:00", Stime);
		
		// 20:30 at GMT+2 is 18:30 UTC; at GMT+10 that is 28:30, so format writes '+4:30' for 4:30
		// on the next day.
		offset = Hours.parse("20:30", mesz);
		assertEquals(18 * 60 * 60 + 30 * 60, offset);
		TimeZone asea = TimeZone.getTimeZone("GMT+10");
		String atime = Hours.format(offset, asea);
		assertEquals("+4:30", atime);
		offset = Hours.parse(atime, asea);
		assertEquals(18 * 60 * 60 + 30 * 60, offset);
		
		TimeZone azone = TimeZone.getTimeZone("GMT+11");
		// Prefixes count whole days: '-01:00' at GMT+11 is 1h - 24h - 11h = -34h; at GMT-11 that
		// is -45h = -48h + 3h, two days back, so '--3:00'.
		offset = Hours.parse("-01:00", azone);
		assertEquals(-(34 * 60 * 60), offset);
		TimeZone bzone = TimeZone.getTimeZone("GMT-11");
		String btime = Hours.format(offset, bzone);
		assertEquals("--3:00", btime);
		assertEquals(offset, Hours.parse(btime, bzone));
		
		// '+23:00' at GMT-11 is 47h + 11h = 58h; at GMT+11 that is 69h = 48h + 21h, hence
		// '++21:00', and it parses back to the same value.
		offset = Hours.parse("+23:00", bzone);
		assertEquals(24 * 60 * 60 + 34 * 60 * 60, offset);
		atime = Hours.format(offset, azone);
		assertEquals("++21:00", atime);
		assertEquals(offset, Hours.parse(atime, azone));
	}
	
	public void testHours() {
		TimeZone met = TimeZone.getTimeZone("GMT+1");
		
		// An Hours span is built from begin and end text in one zone, and getLength reports end
		// minus begin in the unit asked for.
		Hours morning = new Hours("8:00", "12:00", met);
		assertEquals(4 * 60 * 60, morning.getLength(TimeUnit.SECONDS));
		
		TimeZone est = TimeZone.getTimeZone("GMT-6");
		// getBegin(TimeZone) shows the stored begin in another zone: 8:00 at GMT+1 is 7:00 UTC,
		// which is 1:00 at GMT-6 and '-23:00' at GMT-8.
		String estime = morning.getBegin(est);
		assertEquals("1:00", estime);
		
		TimeZone pst = TimeZone.getTimeZone("GMT-8");
		String pstime = morning.getBegin(pst);
		assertEquals("-23:00", pstime);
		
		// length > 24h is not allowed
		try {
			// -8:00 means 8:00 on the day before, so the span to 12:00 lasts 28h and the
			// constructor throws IllegalArgumentException.
			new Hours("-8:00", "12:00", met);
			fail("Hours with length > 24h are not allowed");
		}
		catch(IllegalArgumentException ex) {
			// ok
		}
		
		// begin is after end
		try {
			// A begin later than the end is rejected with the same exception.
			new Hours("17:00", "13:00", met);
			fail("Begin must not be after end");
		}
		catch(IllegalArgumentException ex) {
			// ok
		}
		
		// end hour in the calendar's time zone
		Calendar midnight = Calendar.getInstance(met);
		// getEnd(Calendar) returns the calendar set to the span's end in that calendar's own zone;
		// only HOUR_OF_DAY is checked, because the instance starts at the current time.
		midnight = morning.getEnd(midnight);
		assertEquals(12, midnight.get(Calendar.HOUR_OF_DAY));
		
		// end hour in another time zone
		midnight = Calendar.getInstance(pst);
		// 12:00 at GMT+1 is 11:00 UTC, which is 3:00 at GMT-8.
		midnight = morning.getEnd(midnight);
		assertEquals(3, midnight.get(Calendar.HOUR_OF_DAY));
	}
	
	/**
	 * Checks the text forms of CalendarEntryDto: the name built from date and validity bounds, the
	 * serialized hours definition, and the check on total daily hours.
	 */
	public void testCalendarDtos() {
		CalendarEntryDto birthday = new CalendarEntryDto();
		// getName is built from the date and the validity bounds; a bare year given as validFrom
		// widens to January 1, so 1963 shows as 19630101.
		birthday.setDate(1128);
		birthday.setValidFrom(new Integer(1963));
		assertEquals("1128[19630101...]", birthday.getName());
		
		// setName parses the same form with spaces around the brackets and dots, and getName
		// rebuilds it without spaces.
		birthday.setName("1229 [19361229 ... 20020502]");
		assertEquals(1229, birthday.getDate());
		assertEquals(new Integer(19361229), birthday.getValidFrom());
		assertEquals(new Integer(20020502), birthday.getValidUntil());
		assertEquals("1229[19361229...20020502]", birthday.getName());
		
		// An empty upper bound leaves validUntil null; once both bounds are null the name is just
		// the date.
		birthday.setName("421 [1940 ... ]");
		assertEquals(421, birthday.getDate());
		assertEquals(new Integer(19400101), birthday.getValidFrom());
		assertNull(birthday.getValidUntil());
		birthday.setValidFrom(null);
		assertEquals("421", birthday.getName());
		birthday.setDate(617);
		// A bare year given as validUntil widens to December 31 instead, so 1991 becomes 19911231.
		birthday.setValidUntil(new Integer(1991));
		assertEquals("617[...19911231]", birthday.getName());
		
		// State is exposed as genericReferenceId, and state 0 shows as null there.
		birthday.setState(2);
		assertEquals(Integer.valueOf(2), birthday.getGenericReferenceId());
		birthday.setState(0);
		assertNull(birthday.getGenericReferenceId());
		
		TimeZone met = TimeZone.getTimeZone("GMT+1");
		
		// verify hours
		Hours morning = new Hours("8:00", "12:00", met);
		Hours afternoon = new Hours("13:00", "17:00", met);
		// unsorted intentionally
		birthday.setHours(PersistenceUtils.createList(new Hours[] {afternoon, morning}));
		
		// getHours returns the spans ordered by begin, so morning comes first even though
		// afternoon was set first.
		List<Hours> hours = birthday.getHours();
		assertEquals(morning, hours.get(0));
		
		// check definition encoding
		String def = birthday.getDefinition();
		// getDefinition writes the hours as text, and setDefinition parses that text into a new
		// list equal to the old one.
		assertTrue(def.startsWith(" - Hours: "));
		birthday.setDefinition(def);
		
		List<Hours> hours2 = birthday.getHours();
		assertNotSame(hours, hours2);
		assertEqualCollections(hours, hours2);
		
		// validate
		Hours overnite = new Hours("18:00", "+17:00", met); // 23h
		// overnite runs from 18:00 to 17:00 the next day, 23h, which a single Hours accepts; with
		// the other two spans the day adds up to 4h + 4h + 23h = 31h, so validate must throw.
		birthday.setHours(PersistenceUtils.createList(new Hours[] {afternoon, morning, overnite}));
		hours = birthday.getHours();
		assertEquals(3, hours.size());
		try {
			WorkTimeCalendar.validate(birthday);
			fail("Daily worktime over 24h is not possible");
		}
		catch(IllegalArgumentException ex) {
			// ok
		}
	}
	
	/**
	 * Builds a WorkTimeCalendar in memory from entries of all three date granularities, then
	 * checks how they combine on a given day, how work time is scrolled across days and how time
	 * zones move a day's hours.
	 */
	public void testWorkTimeCalendar() {
		// setup work time calendar: 8:00-12:00, 13:00-17:00
		TimeZone met = TimeZone.getTimeZone("GMT+1");
		List<Hours> defaultHours = PersistenceUtils.createList(new Hours[] {
									new Hours("8:00", "12:00", met),
									new Hours("13:00", "17:00", met)});
		
		// empty WorkTimeCalendar
		List<CalendarEntryDto> entries = new ArrayList<CalendarEntryDto>();
		
		// Monday to Friday
		for (int weekday = Calendar.MONDAY; weekday <= Calendar.FRIDAY; weekday++)
			entries.add(new CalendarEntryDto(weekday, 1, defaultHours, null));
		
		// holidays
		CalendarEntryDto newYear = new CalendarEntryDto(101, 2, null, "New year");
		// The four-argument constructor takes date, state, hours and description in that order;
		// both yearly holidays carry state 2 and no hours.
		entries.add(newYear);
		CalendarEntryDto christmas = new CalendarEntryDto(1225, 2, null, "Christmas day");
		entries.add(christmas);
		
		// my birthday
		CalendarEntryDto birthday = new CalendarEntryDto();
		birthday.setDate(1128);
		birthday.setDescription("My birthday");
		birthday.setValidFrom(new Integer(1963));
		birthday.setState(0);
		// The birthday has state 0 and a description but no hours; as the checks below show, it
		// labels the day without changing whether the day is worked.
		entries.add(birthday);
		
		// special work day: shut down in the afternoon
		CalendarEntryDto newYearsEve = new CalendarEntryDto();
		newYearsEve.setDate(1231);
		newYearsEve.setDescription("New years eve");
		newYearsEve.setState(0);
		newYearsEve.setHours(PersistenceUtils.createSingleItemList(new Hours("8:00", "12:00", met)));
		// New year's eve keeps state 0 but brings its own hours, and on that date these replace
		// the weekday's two spans.
		entries.add(newYearsEve);
		
		WorkTimeCalendar workCal = new WorkTimeCalendar(entries);
		
		// check superposed rules: New year'day falls in a normal workday
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, 2001);
		date.set(Calendar.MONTH, Calendar.JANUARY);
		date.set(Calendar.DAY_OF_MONTH, 1);
		
		// 1 January 2001 is a Monday, so the weekday entry would make it a workday, but the
		// state-2 yearly holiday overrides it and getEntry reports the holiday's description.
		assertFalse(workCal.isWorkday(date));
		// check entry
		Day spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertEquals(newYear.getDescription(), spec.getDescription());
		
		// check normal workday: 24.12.2008: 8:00-12:00, 13:00-17:00
		date.set(Calendar.YEAR, 2008);
		date.set(Calendar.MONTH, Calendar.DECEMBER);
		date.set(Calendar.DAY_OF_MONTH, 24);
		assertTrue(workCal.isWorkday(date));
		// 24 December 2008 is a Wednesday; one workday forward skips Christmas on the Thursday and
		// lands on Friday the 26th.
		workCal.scrollWorkdays(date, 1);
		assertEquals(26, date.get(Calendar.DAY_OF_MONTH)); // Friday
		
		// check my own birthday
		date.set(Calendar.YEAR, 2008);
		date.set(Calendar.MONTH, Calendar.NOVEMBER);
		date.set(Calendar.DAY_OF_MONTH, 28);
		// 28 November 2008 is a Friday: the birthday's state 0 leaves it a workday, and its
		// description is still reported.
		assertTrue(workCal.isWorkday(date));
		spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertEquals(birthday.getDescription(), spec.getDescription());
		
		// birthday on a Sunday
		date.set(Calendar.YEAR, 2004);
		// In 2004 the same date is a Sunday, which has no weekday entry, so it is no workday, yet
		// getEntry still returns the birthday.
		assertFalse(workCal.isWorkday(date));
		
		spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertEquals(birthday.getDescription(), spec.getDescription());
		
		// when I was not born:
		date.set(Calendar.YEAR, 1962);
		// The birthday's validFrom of 1963 excludes 1962; getEntry still returns an entry, but one
		// without a description.
		spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertNull(spec.getDescription());
		
		// check special work day with hours 8:00-12:00
		date = Calendar.getInstance(met);
		date.set(Calendar.YEAR, 2007);
		date.set(Calendar.MONTH, Calendar.DECEMBER);
		date.set(Calendar.DAY_OF_MONTH, 31);
		// 31 December 2007 is a Monday at GMT+1, and the Monday definition still lists its two
		// default spans.
		assertEquals(Calendar.MONDAY, date.get(Calendar.DAY_OF_WEEK));
		assertTrue(workCal.isWorkday(date));
		List<Day> defs = workCal.getEntries(Calendar.MONDAY);
		assertEquals(1, defs.size());
		assertEquals(2, defs.get(0).getHours().size());
		
		// For this date getHours returns only the single 8:00-12:00 span of the yearly entry.
		List<Hours> hours = workCal.getHours(date);
		assertEquals(1, hours.size());
		// verify start hour: set date to same day at 8:00
		hours.get(0).getBegin(date);
		// getBegin(Calendar) moves the calendar passed in; its return value is not used here, and
		// the checks read date directly.
		assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
		assertEquals(31, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(2007, date.get(Calendar.YEAR));
		assertEquals(8, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, date.get(Calendar.MINUTE));
		
		// verify end hour: set date to same day at 12:00
		hours.get(0).getEnd(date);
		assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
		assertEquals(31, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(2007, date.get(Calendar.YEAR));
		assertEquals(12, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, date.get(Calendar.MINUTE));
		
		// check time scrolling: 
		date.set(2007, Calendar.DECEMBER, 28, 15, 30);
		// scroll counts only work time. From Friday 28 December at 15:30, 1.5h remain that day and
		// the weekend is skipped. Monday the 31st adds 4h, for 5.5h in all. New year is skipped,
		// and the last 2.5h end on 2 January at 10:30.
		workCal.scroll(date, 28800L, TimeUnit.SECONDS); // 8h span several work days
		assertEquals(Calendar.JANUARY, date.get(Calendar.MONTH));
		assertEquals(2, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(2008, date.get(Calendar.YEAR));
		assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, date.get(Calendar.MINUTE));
		
		// A negative amount scrolls backwards: 2.5h back to 8:00 on 2 January, the holiday
		// skipped, then the remaining 1.5h back from 12:00 on 31 December gives 10:30.
		workCal.scroll(date, -4L * 60 * 60, TimeUnit.SECONDS); // 4h back a day
		assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
		assertEquals(31, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(2007, date.get(Calendar.YEAR));
		assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, date.get(Calendar.MINUTE));
		
		// hours cross midnight
		TimeZone pst = TimeZone.getTimeZone("GMT-8");
		// 9:00 on 30 December at GMT-8 is 18:00 on a Sunday at GMT+1. The next span, Monday's 8:00
		// at GMT+1, begins at 23:00 GMT-8, so one hour of work ends exactly at midnight of the
		// 31st.
		date = Calendar.getInstance(pst);
		date.set(2007, Calendar.DECEMBER, 30, 9, 00);
		workCal.scroll(date, 1L * 60 * 60, TimeUnit.SECONDS);
		assertEquals(Calendar.DECEMBER, date.get(Calendar.MONTH));
		assertEquals(31, date.get(Calendar.DAY_OF_MONTH));
		assertEquals(2007, date.get(Calendar.YEAR));
		assertEquals(0, date.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, date.get(Calendar.MINUTE));
		
		// verify timezone effect
		TimeZone fiji = TimeZone.getTimeZone("GMT-11");
		// At GMT-11, Friday's 8:00-12:00 span at GMT+1 falls on the previous local day
		// (20:00-24:00). getHours for the 28th therefore yields only the afternoon span, which
		// begins at 13:00 - 12h = 1:00.
		Calendar fijiDay = Calendar.getInstance(fiji);
		fijiDay.set(2007, Calendar.DECEMBER, 28);
		hours = workCal.getHours(fijiDay);
		assertEquals(1, hours.size());
		// verify start hour: set date to same day at 1:00
		hours.get(0).getBegin(fijiDay);
		assertEquals(Calendar.DECEMBER, fijiDay.get(Calendar.MONTH));
		assertEquals(28, fijiDay.get(Calendar.DAY_OF_MONTH));
		assertEquals(2007, fijiDay.get(Calendar.YEAR));
		assertEquals(1, fijiDay.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, fijiDay.get(Calendar.MINUTE));
		
		// The local Sunday the 30th is no workday, but Monday's 8:00 at GMT+1 is 20:00 on that
		// Sunday at GMT-11, so getHours still returns one span.
		fijiDay.set(2007, Calendar.DECEMBER, 30);
		assertFalse(workCal.isWorkday(fijiDay));
		hours = workCal.getHours(fijiDay);
		assertEquals(1, hours.size());
		// verify start hour: set date to same day at 20:00
		hours.get(0).getBegin(fijiDay);
		assertEquals(Calendar.DECEMBER, fijiDay.get(Calendar.MONTH));
		assertEquals(30, fijiDay.get(Calendar.DAY_OF_MONTH));
		assertEquals(2007, fijiDay.get(Calendar.YEAR));
		assertEquals(20, fijiDay.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, fijiDay.get(Calendar.MINUTE));
	}
	
	/**
	 * Stores a calendar and its entries through calendarDao and checks that the stored entries
	 * give the same WorkTimeCalendar behaviour as the in-memory test; it then shrinks the calendar
	 * and deletes it.
	 */
	public void testCrud() {
		UserDto bond = new UserDto(Integer.valueOf(1));
		
		CalendarDto calendar = new CalendarDto();
		calendar.setName("Test calendar");
		calendar.setDescription("Test calendar");
		calendar.setOwner(bond);
		
		// create with a null entry list fills in the id and the creation time, and the calendar
		// starts with no entries.
		calendarDao.create(calendar, null);
		assertNotNull(calendar.getId());
		assertNotNull(calendar.getCreatedAt());
		garbage.add(calendar);
		
		List<CalendarEntryDto> entries = calendarDao.getCalendarEntries(calendar);
		assertTrue(entries.isEmpty());
		
		entries = new ArrayList<CalendarEntryDto>();
		// setup work time calendar: 8:00-12:00, 13:00-17:00
		TimeZone met = TimeZone.getTimeZone("GMT+1");
		List<Hours> defaultHours = PersistenceUtils.createList(new Hours[] {
									new Hours("8:00", "12:00", met),
									new Hours("13:00", "17:00", met)});
		
		// Monday to Friday
		for (int weekday = Calendar.MONDAY; weekday <= Calendar.FRIDAY; weekday++)
			entries.add(new CalendarEntryDto(weekday, 1, defaultHours, null));
		
		// holidays
		CalendarEntryDto newYear = new CalendarEntryDto(101, 2, null, "New year");
		entries.add(newYear);
		CalendarEntryDto christmas = new CalendarEntryDto(1225, 2, null, "Christmas day");
		entries.add(christmas);
		
		// my birthday
		CalendarEntryDto birthday = new CalendarEntryDto();
		birthday.setDate(1128);
		birthday.setDescription("My birthday");
		birthday.setValidFrom(new Integer(1963));
		birthday.setState(0);
		entries.add(birthday);
		
		// special work day: shut down in the afternoon
		CalendarEntryDto newYearsEve = new CalendarEntryDto();
		newYearsEve.setDate(1231);
		newYearsEve.setDescription("New years eve");
		newYearsEve.setState(0);
		newYearsEve.setHours(PersistenceUtils.createSingleItemList(new Hours("8:00", "12:00", met)));
		entries.add(newYearsEve);
		
		// special day on a single date
		CalendarEntryDto specialday = new CalendarEntryDto();
		// An eight-digit date marks one single day, here 28 November 2006, with state 2.
		specialday.setDate(20061128);
		specialday.setState(2);
		entries.add(specialday);
		
		calendar.setLastModifiedBy(bond);
		// update stores the given list as the calendar's entries and sets the modification time.
		// The ten entries are five weekdays, two holidays, the birthday, New year's eve and the
		// single day.
		calendarDao.update(calendar, entries);
		assertNotNull(calendar.getId());
		assertNotNull(calendar.getCreatedAt());
		assertNotNull(calendar.getLastModifiedAt());
		
		// verify content
		entries = calendarDao.getCalendarEntries(calendar);
		assertEquals(10, entries.size());
		for (CalendarEntryDto entry : entries) {
			// Each stored entry comes back with the calendar as parent and the calendar's owner as
			// owner; the weekday entries and the 1231 entry keep their hours.
			assertTrue(IdentifiableDto.equals(calendar, entry.getParent()));
			assertEquals(bond, entry.getOwner());
			
			if (entry.getDate() >= Calendar.MONDAY && entry.getDate() <= Calendar.FRIDAY) {
				assertNotNull(entry.getHours());
				assertEqualCollections(defaultHours, entry.getHours());
			}
			else if (entry.getDate() == 1231)
				assertEqualCollections(defaultHours.subList(0, 1), entry.getHours());
		}
		
		// getWorkTimeCalendar loads by id, and the same combination rules as in
		// testWorkTimeCalendar must hold for the stored entries.
		WorkTimeCalendar workCal = calendarDao.getWorkTimeCalendar(calendar.getId());
		assertNotNull(workCal);
		
		// check superposed rules: New year'day falls in a normal workday
		Calendar date = Calendar.getInstance();
		date.set(Calendar.YEAR, 2001);
		date.set(Calendar.MONTH, Calendar.JANUARY);
		date.set(Calendar.DAY_OF_MONTH, 1);
		
		assertFalse(workCal.isWorkday(date));
		// check entry
		Day spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertEquals(newYear.getDescription(), spec.getDescription());
		
		// check normal workday: 24.12.2008: 8:00-12:00, 13:00-17:00
		date.set(Calendar.YEAR, 2008);
		date.set(Calendar.MONTH, Calendar.DECEMBER);
		date.set(Calendar.DAY_OF_MONTH, 24);
		assertTrue(workCal.isWorkday(date));
		workCal.scrollWorkdays(date, 1);
		assertEquals(26, date.get(Calendar.DAY_OF_MONTH)); // Friday
		
		// check my own birthday
		date.set(Calendar.YEAR, 2008);
		date.set(Calendar.MONTH, Calendar.NOVEMBER);
		date.set(Calendar.DAY_OF_MONTH, 28);
		assertTrue(workCal.isWorkday(date));
		spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertEquals(birthday.getDescription(), spec.getDescription());
		// The entry reported for the date takes its state from the other entries on that day: here
		// 1, from the Friday weekday entry, since the birthday's own state is 0.
		assertEquals(1, spec.getState());
		
		// birthday on the special day
		date.set(Calendar.YEAR, 2006);
		// In 2006 the single-day entry with state 2 applies, so the day is no workday, though the
		// description is still the birthday's.
		assertFalse(workCal.isWorkday(date));
		spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertEquals(birthday.getDescription(), spec.getDescription());
		assertEquals(2, spec.getState());
		
		// birthday on a Sunday
		date.set(Calendar.YEAR, 2004);
		assertFalse(workCal.isWorkday(date));
		spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertEquals(birthday.getDescription(), spec.getDescription());
		// On the Sunday neither a weekday entry nor any other entry with a non-zero state applies,
		// so the state stays 0.
		assertEquals(0, spec.getState());
		
		// when I was not born:
		date.set(Calendar.YEAR, 1962);
		spec = workCal.getEntry(date);
		assertNotNull(spec);
		assertNull(spec.getDescription());
		
		// test special entry deletion
		specialday.setState(0);
		// The single-day entry has no description or hours; once it is updated with state 0, the
		// stored count drops from ten to nine.
		calendarDao.update(specialday);
		
		entries = calendarDao.getCalendarEntries(calendar);
		assertEquals(9, entries.size());
		
		// Updating with a shorter list drops every entry not in it, leaving only the two holidays.
		calendarDao.update(calendar, PersistenceUtils.createList(new CalendarEntryDto[] {newYear, christmas}));
		entries = calendarDao.getCalendarEntries(calendar);
		assertEquals(2, entries.size());
		
		// After delete, getWorkTimeCalendar returns null for the old id.
		calendarDao.delete(calendar);
		workCal = calendarDao.getWorkTimeCalendar(calendar.getId());
		assertNull(workCal); // deleted
	}
	
	/**
	 * Links a derived calendar to a root calendar with a DEPENDS association. It checks that the
	 * derived calendar takes over the root's entries, that an entry stored for the derived
	 * calendar replaces the inherited one on the same date, and that clearing it brings the
	 * inherited behaviour back.
	 */
	public void testInheritanceAndOverloading() {
		UserDto bond = new UserDto(Integer.valueOf(1));
		
		// root calendar
		CalendarDto root = new CalendarDto();
		root.setName("Root calendar");
		root.setDescription("Root calendar");
		root.setOwner(bond);
		
		List<CalendarEntryDto> entries = new ArrayList<CalendarEntryDto>();
		// setup work time calendar: 8:00-12:00, 13:00-17:00
		TimeZone met = TimeZone.getTimeZone("GMT+1");
		List<Hours> defaultHours = PersistenceUtils.createList(new Hours[] {
									new Hours("8:00", "12:00", met),
									new Hours("13:00", "17:00", met)});
		
		// Monday to Friday
		for (int weekday = Calendar.MONDAY; weekday <= Calendar.FRIDAY; weekday++)
			entries.add(new CalendarEntryDto(weekday, 1, defaultHours, null));
		
		// holidays
		CalendarEntryDto newYear = new CalendarEntryDto();
		newYear.setDate(101);
		newYear.setDescription("New year");
		newYear.setState(2);
		entries.add(newYear);
		CalendarEntryDto christmas = new CalendarEntryDto();
		christmas.setDate(1225);
		christmas.setDescription("Christmas day");
		christmas.setState(2);
		entries.add(christmas);
		
		// my birthday
		CalendarEntryDto birthday = new CalendarEntryDto();
		birthday.setDate(1128);
		birthday.setDescription("My birthday");
		birthday.setValidFrom(new Integer(1963));
		birthday.setState(0);
		entries.add(birthday);
		
		// Here create receives the entries directly: 5 weekdays, 2 holidays and the birthday make
		// 8.
		calendarDao.create(root, entries);
		assertNotNull(root.getId());
		assertNotNull(root.getCreatedAt());
		garbage.add(root);
		
		// verify content
		entries = calendarDao.getCalendarEntries(root);
		assertEquals(8, entries.size());
		
		// 2nd calendar inheriting from Root calendar
		CalendarDto derived = new CalendarDto();
		derived.setName("Derived calendar");
		derived.setDescription("Derived calendar");
		derived.setOwner(bond);
		
		calendarDao.create(derived, null);
		assertNotNull(derived.getId());
		assertNotNull(derived.getCreatedAt());
		garbage.add(derived);
		
		List<CalendarEntryDto> derivedEntries = calendarDao.getCalendarEntries(derived);
		assertTrue(derivedEntries.isEmpty());
		
		// create inheritance
		AssociationDto calendarLink = new AssociationDto();
		calendarLink.setFromDto(derived); // aka. source
		calendarLink.setToDto(root);
		calendarLink.setTypeId(AssociationTypeDto.DEPENDS);
		calendarLink.setSubmitter(bond);
		// The association runs from derived, the source, to root.
		associationDao.create(calendarLink);
		garbage.add(calendarLink);
		
		// An update with an empty list leaves the linked calendar with entries matching the
		// root's, and the comparison below must return 0.
		calendarDao.update(derived, Collections.<CalendarEntryDto> emptyList());
		
		// verify Linked calendar
		derivedEntries = calendarDao.getCalendarEntries(derived);
		// verify equality tolerant to variable properties
		assertEquals(0, DtoComparator.IgnoreCase.compare(entries, derivedEntries, true));
		
		// split derived calendar
		CalendarEntryDto birthday2 = new CalendarEntryDto();
		// birthday2 has the same date and validFrom as the inherited birthday but state 2. Storing
		// it keeps the count at 8, so it takes the inherited entry's place rather than adding one.
		birthday2.setParent(derived);
		birthday2.setOwner(bond);
		birthday2.setDate(1128);
		birthday2.setDescription("Don't work on my birthday");
		birthday2.setValidFrom(new Integer(1963));
		birthday2.setState(2);
		calendarDao.update(birthday2);
		
		// derived calendar is now split
		derivedEntries = calendarDao.getCalendarEntries(derived);
		assertEquals(8, derivedEntries.size());
		
		WorkTimeCalendar derivedCal = calendarDao.getWorkTimeCalendar(derived.getId());
		assertNotNull(derivedCal);
		
		Calendar date = Calendar.getInstance(met);
		// birthday in 2002
		date.set(Calendar.YEAR, 2002);
		date.set(Calendar.MONTH, Calendar.NOVEMBER);
		date.set(Calendar.DAY_OF_MONTH, 28);
		
		// 28 November 2002 is a Thursday at GMT+1; the state-2 override makes it no workday and
		// supplies the override's description.
		assertFalse(derivedCal.isWorkday(date));
		// check entry
		Day spec = derivedCal.getEntry(date);
		assertNotNull(spec);
		assertEquals(birthday2.getDescription(), spec.getDescription());
		assertEquals(2, spec.getState());
		
		// remove entry
		birthday2.setDescription(null);
		// With its description cleared and state 0, the override is updated again; the count stays
		// 8 and the date counts as a workday once more.
		birthday2.setState(0);
		calendarDao.update(birthday2);
		
		// derived calendar is no more split
		derivedEntries = calendarDao.getCalendarEntries(derived);
		assertEquals(8, derivedEntries.size());
		
		derivedCal = calendarDao.getWorkTimeCalendar(derived.getId());
		assertTrue(derivedCal.isWorkday(date));
		// check restored entry
		spec = derivedCal.getEntry(date);
		assertNotNull(spec);
		// The entry found here carries the inherited birthday description.
		assertEquals(birthday.getDescription(), spec.getDescription());
	}
}
