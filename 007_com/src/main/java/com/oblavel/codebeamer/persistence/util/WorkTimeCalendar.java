package com.oblavel.codebeamer.persistence.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * A calendar of work days and work hours, built from calendar entries ({@link Day}s).
 * <p>
 * An entry applies to a weekday (date 1..7, numbered as {@link Calendar#DAY_OF_WEEK}), to a day
 * of every year (date MMDD) or to one date (date YYYYMMDD), optionally only between its
 * <code>validFrom</code> and <code>validUntil</code> dates (YYYYMMDD). On a given date the most
 * specific entry wins: a date before an annual day before a weekday; an entry with state 0 (default)
 * or without hours takes the state or hours of the less specific entries.
 * </p>
 * <p>
 * Work hours ({@link Hours}) are stored as seconds after midnight GMT of the entry's day, so a
 * calendar defined in one time zone gives the same work time in every other.
 * </p>
 */
public class WorkTimeCalendar implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** How many days to search for work time before giving up (a calendar without any work day). */
	private static final int MAX_SEARCH_DAYS = 3660;

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	/**
	 * One entry of a work time calendar.
	 */
	public static interface Day {
		/** Names of the states, indexed by state: 0 = default, 1 = work day, 2 = holiday. */
		String[] STATE_NAMES = {"default", "workday", "holiday"};

		/** @return the weekday (1..7), the annual day (MMDD) or the date (YYYYMMDD) of this entry */
		int getDate();

		/** @return the state: 0 = default, 1 = work day, 2 = holiday */
		int getState();

		/** @return the work hours of this day, or null if not defined here */
		List<Hours> getHours();

		/** @return the first date (YYYYMMDD) this entry applies to, or null */
		Integer getValidFrom();

		/** @return the last date (YYYYMMDD) this entry applies to, or null */
		Integer getValidUntil();

		String getDescription();
	}

	/**
	 * An interval of work time within a day, as seconds after midnight GMT. The values may lie
	 * outside 0..24h, when the interval falls on the day before or after in GMT.
	 */
	public static class Hours implements Comparable<Hours>, Serializable {
		private static final long serialVersionUID = 1L;

		private final int begin;
		private final int end;

		/**
		 * Zero-length intervals are accepted. Up to 86400 seconds is allowed, so "0:00" to "24:00"
		 * is the longest interval.
		 */
		public Hours(int begin, int end) throws IllegalArgumentException {
			if (begin > end) {
				throw new IllegalArgumentException("Begin must not be after end");
			}
			if (end - begin > 24 * 60 * 60) {
				throw new IllegalArgumentException("Work hours must not be longer than 24 hours");
			}
			this.begin = begin;
			this.end = end;
		}

		/**
		 * @param begin begin time of day ("H:mm") in the time zone
		 * @param end end time of day ("H:mm") in the time zone
		 */
		public Hours(String begin, String end, TimeZone timezone) throws IllegalArgumentException {
			this(parse(begin, timezone), parse(end, timezone));
		}

		/**
		 * Parses a time of day "H:mm" in the time zone into seconds after midnight GMT. Each leading
		 * '+' moves the time a day later, each '-' a day earlier.
		 */
		public static int parse(String time, TimeZone timezone) throws IllegalArgumentException {
			// A null or blank time splits into no parts and is rejected below.
			String text = StringUtils.trimToEmpty(time);
			int days = 0;
			int i = 0;
			for (; i < text.length() && (text.charAt(i) == '+' || text.charAt(i) == '-'); ++i) {
				days += (text.charAt(i) == '+' ? 1 : -1);
			}
			String[] parts = StringUtils.split(text.substring(i), ':');
			try {
				if (parts.length < 1 || parts.length > 2) {
					throw new NumberFormatException(time);
				}
				int hours = Integer.parseInt(parts[0].trim());
				// A time without minutes means the full hour: "7" is 7:00.
				int minutes = (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
				// "24:00" is accepted as the end of a day, but "24:30" is not.
				if (hours < 0 || hours > 24 || minutes < 0 || minutes > 59 || (hours == 24 && minutes > 0)) {
					throw new NumberFormatException(time);
				}
				// The raw offset ignores daylight saving time. Example: "+1:30" in GMT+1 gives
				// 86400 + 5400 - 3600 = 88200.
				int local = days * 24 * 60 * 60 + hours * 60 * 60 + minutes * 60;
				return local - getOffset(timezone);
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Invalid time of day: '" + time + "'", ex);
			}
		}

		/**
		 * Formats seconds after midnight GMT as time of day "H:mm" in the time zone, prefixed with a
		 * '+' or '-' for each day after or before. The end of a day is written "24:00".
		 */
		public static String format(int offset, TimeZone timezone) {
			int local = offset + getOffset(timezone);
			// Floor division keeps negative values right: -3600 in GMT gives days -1 and 82800
			// seconds, written "-23:00".
			int days = (int) Math.floor(local / (24.0 * 60 * 60));
			int seconds = local - days * 24 * 60 * 60;
			// An exact midnight after the first day is written as "24:00" of the day before: 86400
			// gives "24:00", not "+0:00". Seconds are dropped, only minutes are written.
			if (seconds == 0 && days > 0) {
				--days;
				seconds = 24 * 60 * 60;
			}
			StringBuilder buf = new StringBuilder(Math.abs(days) + 6);
			for (int i = 0; i < Math.abs(days); ++i) {
				buf.append(days > 0 ? '+' : '-');
			}
			int minutes = seconds / 60;
			buf.append(minutes / 60).append(':');
			if (minutes % 60 < 10) {
				buf.append('0');
			}
			buf.append(minutes % 60);
			return buf.toString();
		}

		private static int getOffset(TimeZone timezone) {
			return (timezone != null ? timezone.getRawOffset() / 1000 : 0);
		}

		public int getBegin() {
			return begin;
		}

		public int getEnd() {
			return end;
		}

		public String getBegin(TimeZone timezone) {
			return format(begin, timezone);
		}

		public String getEnd(TimeZone timezone) {
			return format(end, timezone);
		}

		/**
		 * Sets the calendar to the begin of this interval on the calendar's day.
		 * @return the calendar
		 */
		public Calendar getBegin(Calendar day) {
			// Changes and returns the given calendar. The date is read in the calendar's own time
			// zone.
			day.setTimeInMillis(getMidnightGMT(day) + begin * 1000L);
			return day;
		}

		/**
		 * Sets the calendar to the end of this interval on the calendar's day.
		 * @return the calendar
		 */
		public Calendar getEnd(Calendar day) {
			day.setTimeInMillis(getMidnightGMT(day) + end * 1000L);
			return day;
		}

		public long getLength(TimeUnit unit) {
			return unit.convert(end - begin, TimeUnit.SECONDS);
		}

		public String toString(TimeZone timezone) {
			return getBegin(timezone) + "-" + getEnd(timezone);
		}

		@Override
		public String toString() {
			return toString(GMT);
		}

		@Override
		public int compareTo(Hours other) {
			// Orders by begin, then end, which agrees with equals.
			return begin != other.begin ? (begin < other.begin ? -1 : 1) : (end < other.end ? -1 : (end == other.end ? 0 : 1));
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Hours && ((Hours) obj).begin == begin && ((Hours) obj).end == end;
		}

		@Override
		public int hashCode() {
			return begin * 31 + end;
		}
	}

	/**
	 * Compares entries by their day and validity, which identify an entry: 0 means two entries
	 * for the same day and validity range.
	 */
	public static class Sorter {
		public static int compare(Day a, Day b) {
			// Weekdays (1..7) are below annual days (MMDD), which are below dates (YYYYMMDD), so
			// the plain difference orders them by kind.
			int result = a.getDate() - b.getDate();
			if (result == 0) {
				result = compare(a.getValidFrom(), b.getValidFrom());
			}
			if (result == 0) {
				result = compare(a.getValidUntil(), b.getValidUntil());
			}
			return result;
		}

		private static int compare(Integer a, Integer b) {
			// A missing validity bound sorts before any set one.
			return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
		}
	}

	/**
	 * Orders entries by day (weekdays first, then annual days, then dates) and validity.
	 */
	public static class DayComparator implements Comparator<Day>, Serializable {
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Day a, Day b) {
			return Sorter.compare(a, b);
		}
	}

	/** The effective settings of one date, merged from the entries that apply to it. */
	private static class MergedDay implements Day, Serializable {
		private static final long serialVersionUID = 1L;

		private int date;
		private int state;
		private List<Hours> hours;
		private Integer validFrom;
		private Integer validUntil;
		private String description;

		public int getDate() {
			return date;
		}

		public int getState() {
			return state;
		}

		public List<Hours> getHours() {
			return hours;
		}

		public Integer getValidFrom() {
			return validFrom;
		}

		public Integer getValidUntil() {
			return validUntil;
		}

		public String getDescription() {
			return description;
		}

		@Override
		public String toString() {
			// The default time zone and locale are used, so the text depends on the JVM's
			// settings.
			return WorkTimeCalendar.toString(this, TimeZone.getDefault(), Locale.getDefault());
		}
	}

	private final List<Day> entries;

	public WorkTimeCalendar(Collection<? extends Day> entries) {
		// The entries are copied into a list of this calendar's own, so later changes to the given
		// collection are not seen. Null gives a calendar without entries.
		this.entries = (entries != null ? new ArrayList<Day>(entries) : new ArrayList<Day>());
	}

	/**
	 * @return true if this calendar has any entry at all
	 */
	public boolean hasEntries() {
		return !entries.isEmpty();
	}

	/**
	 * @return the settings of the calendar's date (in the calendar's time zone), merged from the
	 * entries that apply to it, or null if none applies
	 */
	public Day getEntry(Calendar date) {
		// Calendar.MONTH counts from 0, and entries count months from 1.
		return getEntry(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.DAY_OF_WEEK));
	}

	protected Day getEntry(int year, int month, int day, int weekday) {
		int full = encode(year, month, day);
		Day[] found = new Day[3]; // by specificity: date, annual day, weekday
		for (Day entry : entries) {
			int level;
			if (entry.getDate() == full) {
				level = 0;
			} else if (entry.getDate() == month * 100 + day) {
				level = 1;
			} else if (entry.getDate() == weekday) {
				level = 2;
			} else {
				continue;
			}
			// Only the first valid entry of each level is used, so the order of the entries
			// decides between overlapping entries for the same day.
			if (found[level] == null && isValid(entry, full)) {
				found[level] = entry;
			}
		}

		// Date and validity come from the most specific entry. A state of 0, null hours or a blank
		// description falls through to the less specific entries. An empty hours list does not
		// fall through. Example: a date entry with state 0 and hours, over a weekday with state 1,
		// gives a work day with the date's hours.
		MergedDay result = null;
		for (Day entry : found) {
			if (entry != null) {
				if (result == null) {
					result = new MergedDay();
					result.date = entry.getDate();
					result.validFrom = entry.getValidFrom();
					result.validUntil = entry.getValidUntil();
				}
				if (result.state == 0) {
					result.state = entry.getState();
				}
				if (result.hours == null) {
					result.hours = entry.getHours();
				}
				if (StringUtils.isBlank(result.description)) {
					result.description = entry.getDescription();
				}
			}
		}
		return result;
	}

	private static boolean isValid(Day entry, int date) {
		// Both bounds are inclusive.
		return (entry.getValidFrom() == null || entry.getValidFrom().intValue() <= date)
				&& (entry.getValidUntil() == null || entry.getValidUntil().intValue() >= date);
	}

	/**
	 * @return true if the calendar's date (in the calendar's time zone) is a work day
	 */
	public boolean isWorkday(Calendar date) {
		Day day = getEntry(date);
		// Only state 1 counts. A date without any entry, or whose merged state stays 0, is not a
		// work day.
		return day != null && day.getState() == 1;
	}

	/**
	 * Moves the calendar by the number of work days: forward if positive, backward if negative.
	 * The time of day is kept.
	 */
	public void scrollWorkdays(Calendar date, int days) {
		// Zero days leaves the calendar unchanged.
		int step = (days < 0 ? -1 : 1);
		// After MAX_SEARCH_DAYS days in a row without work, the loop stops with the calendar
		// already moved by those days.
		for (int todo = Math.abs(days), searched = 0; todo > 0 && searched < MAX_SEARCH_DAYS; ++searched) {
			date.add(Calendar.DATE, step);
			if (isWorkday(date)) {
				--todo;
				searched = 0;
			}
		}
	}

	/**
	 * Moves the calendar to work time: if it is outside work hours, to the begin of the next
	 * (forward) or the end of the previous (backward) work hours.
	 */
	public void scrollToHours(Calendar date, boolean forward) {
		scrollMillis(date, 0, forward);
	}

	/**
	 * Moves the calendar by the amount of work time: forward if positive, backward if negative.
	 */
	public void scroll(Calendar date, long amount, TimeUnit unit) {
		long millis = unit.toMillis(amount);
		// A zero amount behaves like scrollToHours forward.
		scrollMillis(date, Math.abs(millis), millis >= 0);
	}

	private void scrollMillis(Calendar date, long remaining, boolean forward) {
		long time = date.getTimeInMillis();
		// The scan starts two GMT days before (forward) or after (backward), because the hours of
		// an entry may reach into the neighbouring GMT days and cover the start time.
		long day = Math.floorDiv(time, DAY_MILLIS) * DAY_MILLIS + (forward ? -2 : 2) * DAY_MILLIS;
		for (int searched = 0; searched < MAX_SEARCH_DAYS; ++searched, day += (forward ? DAY_MILLIS : -DAY_MILLIS)) {
			List<long[]> intervals = getIntervals(day);
			if (!intervals.isEmpty()) {
				searched = 0;
			}
			if (!forward) {
				// Backward, the latest interval of a day is checked first.
				Collections.reverse(intervals);
			}
			for (long[] interval : intervals) {
				if (forward) {
					// Intervals that end before the time are skipped. With nothing left to move,
					// an interval ending exactly at the time is kept, so a time at the end of work
					// hours stays there.
					if (interval[1] <= time && !(remaining == 0 && interval[1] == time)) {
						continue;
					}
					// With nothing left to move, this lands on the begin of the next work hours,
					// or keeps a time already inside them.
					long start = Math.max(interval[0], time);
					if (remaining <= interval[1] - start) {
						date.setTimeInMillis(start + remaining);
						return;
					}
					remaining -= interval[1] - start;
					// The next interval is then used from its own begin.
					time = interval[1];
				} else {
					// Mirror of the forward case: an interval beginning exactly at the time keeps
					// a time at the begin of work hours.
					if (interval[0] >= time && !(remaining == 0 && interval[0] == time)) {
						continue;
					}
					long end = Math.min(interval[1], time);
					if (remaining <= end - interval[0]) {
						date.setTimeInMillis(end - remaining);
						return;
					}
					remaining -= end - interval[0];
					time = interval[0];
				}
			}
		}
	}

	/**
	 * @return the milliseconds of work time between begin and end, 0 if end is not after begin
	 */
	public long getWorkTimeBetween(Calendar begin, Calendar end) {
		long from = begin.getTimeInMillis();
		long until = end.getTimeInMillis();
		long result = 0;
		if (until > from) {
			// Two extra days on either side, for intervals that reach into the neighbouring GMT
			// days.
			long last = Math.floorDiv(until, DAY_MILLIS) * DAY_MILLIS + 2 * DAY_MILLIS;
			for (long day = Math.floorDiv(from, DAY_MILLIS) * DAY_MILLIS - 2 * DAY_MILLIS; day <= last; day += DAY_MILLIS) {
				for (long[] interval : getIntervals(day)) {
					long start = Math.max(interval[0], from);
					long stop = Math.min(interval[1], until);
					if (stop > start) {
						result += stop - start;
					}
				}
			}
		}
		return result;
	}

	/**
	 * @param midnight midnight GMT of a day (milliseconds)
	 * @return the work intervals [begin, end] (milliseconds) defined for that GMT day, sorted
	 */
	private List<long[]> getIntervals(long midnight) {
		// A GMT calendar, so the entry is looked up for the GMT date of this midnight.
		Calendar gmt = Calendar.getInstance(GMT, Locale.US);
		gmt.setTimeInMillis(midnight);
		Day day = getEntry(gmt);
		if (day == null || day.getState() != 1) {
			// The list is sized 0 because nothing is added.
			return new ArrayList<long[]>(0);
		}
		List<long[]> result = new ArrayList<long[]>(2);
		if (day.getHours() == null || day.getHours().isEmpty()) {
			// a work day without hours is worked all day
			result.add(new long[] {midnight, midnight + DAY_MILLIS});
		} else {
			// Sorting a copy leaves the entry's own list in its order.
			List<Hours> hours = new ArrayList<Hours>(day.getHours());
			Collections.sort(hours);
			for (Hours hrs : hours) {
				// These may lie before this midnight or after the next one.
				result.add(new long[] {midnight + hrs.getBegin() * 1000L, midnight + hrs.getEnd() * 1000L});
			}
		}
		return result;
	}

	/**
	 * @return midnight GMT (milliseconds) of the calendar's date, in the calendar's time zone
	 */
	private static long getMidnightGMT(Calendar day) {
		Calendar gmt = Calendar.getInstance(GMT, Locale.US);
		// Clearing first keeps the time fields of a fresh instance out of the result.
		gmt.clear();
		// The calendar date in the calendar's own zone becomes midnight GMT of the same date, so
		// work hours keep their GMT meaning.
		gmt.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return gmt.getTimeInMillis();
	}

	/**
	 * @return the date encoded as YYYYMMDD (MMDD for year 0)
	 */
	public static int encode(int year, int month, int day) {
		// Month counts from 1. Example: encode(0, 3, 15) = 315, an annual day.
		return year * 10000 + month * 100 + day;
	}

	/**
	 * @return the calendar's date encoded as YYYYMMDD
	 */
	public static int encode(Calendar date) {
		return encode(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Clears the time of day of the calendar.
	 * @return the calendar
	 */
	public static Calendar truncate(Calendar date) {
		// HOUR_OF_DAY rather than HOUR, so the AM/PM setting does not matter. This works in the
		// calendar's own time zone.
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date;
	}

	/**
	 * Checks the entry: a valid weekday, annual day or date, a validity range in order, and at most
	 * 24 work hours a day.
	 *
	 * @throws IllegalArgumentException if the entry is invalid
	 */
	public static void validate(Day day) throws IllegalArgumentException {
		int date = day.getDate();
		// Annual days are checked against the leap year 2000, so 0229 is accepted. Values like 8
		// or 0 become month 0 and are rejected.
		if (!(date >= 1 && date <= 7) && !isDate(date < 10000 ? encode(2000, date / 100, date % 100) : date)) {
			throw new IllegalArgumentException("Invalid day: " + date);
		}
		// The order is only checked when both bounds are set.
		if (day.getValidFrom() != null && day.getValidUntil() != null && day.getValidFrom().intValue() > day.getValidUntil().intValue()) {
			throw new IllegalArgumentException("Valid from " + day.getValidFrom() + " must not be after valid until " + day.getValidUntil());
		}
		// The length of every interval is added as it is, so overlapping intervals count fully.
		long seconds = 0;
		if (day.getHours() != null) {
			for (Hours hours : day.getHours()) {
				seconds += hours.getLength(TimeUnit.SECONDS);
			}
		}
		if (seconds > 24 * 60 * 60) {
			throw new IllegalArgumentException("Daily work time over 24 hours is not possible");
		}
	}

	private static boolean isDate(int date) {
		int month = (date / 100) % 100;
		int day = date % 100;
		// The upper bound of the day comes from that month and year below, so 29 February is only
		// a date in leap years.
		if (month < 1 || month > 12 || day < 1) {
			return false;
		}
		Calendar cal = Calendar.getInstance(GMT, Locale.US);
		cal.clear();
		cal.set(date / 10000, month - 1, 1);
		return day <= cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return the weekday name, the annual day (without year) or the date as text
	 */
	public static String toString(int date, Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		if (date >= 1 && date <= 7) {
			// The weekday names are indexed by Calendar.DAY_OF_WEEK, which matches the entry
			// numbering.
			return new DateFormatSymbols(locale).getWeekdays()[date];
		}
		Calendar cal = Calendar.getInstance(GMT, locale);
		cal.clear();
		cal.set(date / 10000, (date / 100) % 100 - 1, date % 100);
		SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		if (date < 10000) {
			// For annual days, the year and its adjacent separators are removed from the locale's
			// medium pattern, then any leading or trailing non-letters.
			format.applyPattern(format.toPattern().replaceAll("([^A-Za-z]*y+[^A-Za-z ]*)", "").replaceAll("^([^A-Za-z]*)|([^A-Za-z]*)$", ""));
		}
		// The date was set in GMT, so it must be formatted in GMT to keep its day.
		format.setTimeZone(GMT);
		return format.format(cal.getTime());
	}

	/**
	 * @return the entry as text: day, validity, state, description and hours
	 */
	public static String toString(Day day, TimeZone timezone, Locale locale) {
		StringBuilder buf = new StringBuilder(64);
		buf.append(toString(day.getDate(), locale));
		if (day.getValidFrom() != null || day.getValidUntil() != null) {
			buf.append(" [");
			if (day.getValidFrom() != null) {
				buf.append(toString(day.getValidFrom().intValue(), locale));
			}
			buf.append("...");
			if (day.getValidUntil() != null) {
				buf.append(toString(day.getValidUntil().intValue(), locale));
			}
			buf.append(']');
		}
		int state = day.getState();
		// A state without a name is shown as its number.
		buf.append(": ").append(state >= 0 && state < Day.STATE_NAMES.length ? Day.STATE_NAMES[state] : String.valueOf(state));
		if (StringUtils.isNotBlank(day.getDescription())) {
			buf.append(", ").append(day.getDescription());
		}
		if (day.getHours() != null) {
			for (Iterator<Hours> it = day.getHours().iterator(); it.hasNext();) {
				buf.append(", ").append(it.next().toString(timezone));
			}
		}
		return buf.toString();
	}
}
