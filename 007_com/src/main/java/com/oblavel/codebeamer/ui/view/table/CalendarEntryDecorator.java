package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.CalendarEntryDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.displaytag.model.TableModel;

/**
 * A row decorator for {@link CalendarEntryDto} objects.
 */
public class CalendarEntryDecorator extends FancyDateDecorator {
	private static final Logger logger = Logger.getLogger(CalendarEntryDecorator.class);

	private TimeZone timezone = TimeZone.getDefault();
	private Calendar calendar = WorkTimeCalendar.truncate(Calendar.getInstance(timezone, Locale.US));
	private DateFormatSymbols symbols = new DateFormatSymbols(Locale.US);
	private FastDateFormat fullDateFormat = FastDateFormat.getDateInstance(FastDateFormat.SHORT, timezone, Locale.US);
	private FastDateFormat monthDayFormat = getMonthDayFormat(timezone, Locale.US);
	private List<SimpleDateFormat> monthDayParsers = null;

	public CalendarEntryDecorator() {
	}

	/**
	 * Constructor with request. Override default time-zone, date format, etc.
	 * according to the request parameters.
	 */
	public CalendarEntryDecorator(final HttpServletRequest request) {
		super(request);
		personalize(request);
	}

	@Override
	public void init(final PageContext pageContext, final Object decorated, final TableModel tableModel) {
		super.init(pageContext, decorated, tableModel);
		personalize((HttpServletRequest)pageContext.getRequest());
	}

	/**
	 * Override default time-zone, date format, etc. according to the request parameters.
	 */
	protected void personalize(final HttpServletRequest request) {
		// Without a user the US-locale defaults from the field initialisers remain.
		if ( user != null) {
			timezone   = user.getTimeZone();
			// Calendar is shared by formatAnchor, parseDayAndMonth and parseDate, so an instance
			// is not safe across threads.
			calendar   = WorkTimeCalendar.truncate(Calendar.getInstance(timezone, getTextLocale()));
			symbols    = new DateFormatSymbols(getTextLocale());
			fullDateFormat  = FastDateFormat.getInstance(user.getDateFormatPattern(), timezone, getTextLocale());
			monthDayFormat  = getMonthDayFormat(timezone, getTextLocale());
			monthDayParsers = null;
		}
	}

	public static FastDateFormat getMonthDayFormat(final TimeZone timezone, final Locale locale) {
		final FastDateFormat template = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM, timezone, locale);
		final String pattern = stripYear(template.getPattern());
		return FastDateFormat.getInstance(pattern, timezone, locale);
	}

	/**
	 * Strip year component from the specified date format.
	 */
	public static String stripYear(final String pattern) {
		// Blank or null patterns are returned unchanged.
		if ( StringUtils.isNotBlank(pattern) ) {
			// remove the year from the date pattern
			return pattern.replaceAll("([^A-Za-z]*y+[^A-Za-z ]*)", "").replaceAll("^([^A-Za-z]*)|([^A-Za-z]*)$", "");
		}

		return pattern;
	}

	public TimeZone getTimezone() {
		return timezone;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public DateFormatSymbols getSymbols() {
		return symbols;
	}

	public Map<Integer, String> getWeekdays() {
		final Map<Integer, String> weekdays = new TreeMap<Integer, String>();
		final String dayName[] = symbols.getWeekdays();
		// Index 0 of getWeekdays() is an empty placeholder, so the map holds 8 entries with real
		// names at 1..7.
		for ( int weekday=0; weekday<=7; ++weekday ) {
			weekdays.put(weekday, dayName[weekday]);
		}
		return weekdays;
	}

	public FastDateFormat getFullDateFormat() {
		return fullDateFormat;
	}

	public FastDateFormat getMonthDayFormat() {
		return monthDayFormat;
	}

	/**
	 * @return a collection of date parser for month/day dates.
	 */
	protected List<SimpleDateFormat> getMonthDayParsers() {
		// Built lazily and reset by personalize, so the parsers always match the current locale,
		// time zone and symbols.
		if ( monthDayParsers == null ) {
			monthDayParsers = new ArrayList<SimpleDateFormat>(4);

			final Locale loc = fullDateFormat.getLocale();
			// The user's own pattern is tried first, then the locale's MEDIUM, SHORT and LONG
			// styles.
			final List<FastDateFormat> formats = Arrays.asList(
					fullDateFormat,
					FastDateFormat.getDateInstance(FastDateFormat.MEDIUM, loc),
					FastDateFormat.getDateInstance(FastDateFormat.SHORT, loc),
					FastDateFormat.getDateInstance(FastDateFormat.LONG, loc)
			);

			for ( final FastDateFormat format : formats ) {
				final String patternWithoutYear = stripYear(format.getPattern());

				// create a strict date parser with month/day in this pattern
				final SimpleDateFormat df = new SimpleDateFormat(patternWithoutYear, symbols);
				df.setTimeZone(getTimezone());
				// Non-lenient parsing rejects values such as 31/02 instead of rolling them into
				// the next month.
				df.setLenient(false);
				monthDayParsers.add(df);
			}
		}
		return monthDayParsers;
	}

	/**
	 * Set the observed row object to the given one.
	 */
	public void setEntry(final CalendarEntryDto entry) {
		initRow(entry, 0, 0);
	}

	/**
	 * @return the represented table row object.
	 */
	public CalendarEntryDto getEntry() {
		return (CalendarEntryDto)getCurrentRowObject();
	}

	/**
	 * @return true if the current entry is a weekday entry.
	 */
	public boolean isWeekday() {
		// Weekday entries store only 1..7, while any month/day value is at least 101, so below 10
		// can only be a weekday.
		return getEntry().getDate() < 10;
	}

	/**
	 * Format the encoded day-month-year date to a normal date string.
	 */
	public String formatAnchor(int date) {
		// The int packs year*10000 + month*100 + day, e.g. 20240315 is 15 March 2024 and 315 (year
		// 0) is 15 March of any year; a value of 1..7 has month 0 and so falls through to the
		// weekday branch.
		if ( date > 0) { // test the date value by components
			final int year  = date/10000;
			date -= year*10000;
			final int month = date/100;
			final int day   = date%100;

			if (month > 0 && month <= 12 && day > 0 && day <= 31) {
				calendar.set(year, month-1, day);
				// Year 0 marks a date that repeats every year, so it is shown without a year.
				return (year == 0) ? monthDayFormat.format(calendar.getTime()) : fullDateFormat.format(calendar.getTime());
			}
			else if ( day >= 1 && day <=7 ) {
				// Weekday values follow Calendar numbering, 1 = Sunday to 7 = Saturday, which is
				// also the index into DateFormatSymbols weekday names.
				return symbols.getWeekdays()[day];
			}
		}
		return "";
	}

	public int parseAnchor(String date) {
		int result = 0;

		// trim and check the specified value
		if ( (date=StringUtils.trimToNull(date)) != null ) {
			// use a predefined week-day
			if ( (result=parseWeekday(date, symbols.getWeekdays())) == 0 && (result=parseWeekday(date, symbols.getShortWeekdays())) == 0) {
				if ( (result=parseDayAndMonth(date)) == 0 ) {
					final Integer parsed = parseDate(null, date);
					if ( parsed != null ) {
						result = parsed;
					}
				}
			}
		}

		// 0 means the text was empty or matched none of the formats.
		return result;
	}

	/**
	 * @return encoded (day-based) date.
	 */
	protected int parseWeekday(final String date, final String weekdays[]) {
		// check for week-days
		for ( int i = 1; i < weekdays.length; i++ ) {
			if ( date.equalsIgnoreCase(weekdays[i]) )
				return i;
		}
		return 0;
	}

	/**
	 * @return encoded (day-based) date.
	 */
	protected int parseDayAndMonth(String date) {
		date = StringUtils.trimToEmpty(date);

		for ( final SimpleDateFormat parser : getMonthDayParsers() ) {
			if ( logger.isDebugEnabled() )
				logger.debug("Trying to parse date <" + date + "> with format <" + parser.toPattern() + ">");

			try {
				final ParsePosition pos = new ParsePosition(0);
				final Date parsed = parser.parse(date, pos);
				// The whole string must be consumed; otherwise a prefix such as "3/15" inside
				// "3/15/2024" would be accepted as a year-less date.
				if ( parsed != null && pos.getIndex() == date.length() ) {
					calendar.setTime(parsed);
					if ( logger.isDebugEnabled() )
						logger.debug("Parsed date is: " + parsed);
					// Year 0 keeps the result a repeating month/day date.
					return WorkTimeCalendar.encode(0, calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE));
				}
			}
			catch (Exception ex) {
				if ( logger.isDebugEnabled() )
					logger.debug("Failed to parse date in format " + parser.toPattern(), ex);
			}
		}
		return 0;
	}

	/**
	 * Format encoded date to human readable string.
	 */
	public String formatDate(final WorkTimeCalendar.Day day, final Integer date) {
		// An entry whose date is above 100 is a month/day rule, and its bounds are whole years, so
		// only the year is shown, whether stored plain or as an encoded date.
		return (date != null && date.intValue() > 0) ?
				((day != null && day.getDate() > 100) ? String.valueOf(date.intValue() >= 10000 ? date.intValue()/10000 : date.intValue()) : formatAnchor(date)) : "";
	}

	/**
	 * Parse date string to integer suitable to pass to a Day object.
	 */
	public Integer parseDate(final WorkTimeCalendar.Day day, String date) {
		// trim and check the specified value
		if ( (date=StringUtils.trimToNull(date)) != null) {
			// special repetitive period rule
			if (day != null && day.getDate() > 100)
				return Integer.valueOf(date);

			// check date in fancy format
			final Date parsed = FancyDate.getInstance(date, user, getTextLocale(), false);
			if ( parsed != null ) {
				calendar.setTime(parsed);
				// day is never over 100 on this path since that case already returned, so this
				// always encodes the full date.
				return (day != null && day.getDate() > 100) ? calendar.get(Calendar.YEAR) : WorkTimeCalendar.encode(calendar);
			}
		}

		return null;
	}

	public String getDate() {
		return formatAnchor(getEntry().getDate());
	}

	public void setDate(final String date) {
		final CalendarEntryDto entry = getEntry();
		entry.setDate(parseAnchor(date));
	}

	public String getValidFrom() {
		final WorkTimeCalendar.Day day = getEntry();
		return formatDate(day, day.getValidFrom());
	}

	public void setValidFrom(final String date) {
		// parse input date into a Day object
		final CalendarEntryDto entry = getEntry();
		entry.setValidFrom(parseDate(entry, date));
	}

	public String getValidUntil() {
		final WorkTimeCalendar.Day day = getEntry();
		return formatDate(day, day.getValidUntil());
	}

	public void setValidUntil(final String date) {
		// parse input date into a Day object
		final CalendarEntryDto entry = getEntry();
		entry.setValidUntil(parseDate(entry, date));
	}

	public Map<Integer, String> getStates() {
		final Map<Integer, String> stateMap = new TreeMap<Integer, String>();
		for ( int i=0; i<WorkTimeCalendar.Day.STATE_NAMES.length; ++i ) {
			stateMap.put(i, getText("calendar.specialday.status." + WorkTimeCalendar.Day.STATE_NAMES[i], WorkTimeCalendar.Day.STATE_NAMES[i]));
		}
		return Collections.unmodifiableMap(stateMap);
	}

	public String getState() {
		final WorkTimeCalendar.Day day = getEntry();
		return (day.getState() >= 0 && day.getState() < WorkTimeCalendar.Day.STATE_NAMES.length) ?
				WorkTimeCalendar.Day.STATE_NAMES[day.getState()] : String.valueOf(day.getState());
	}

	public void setState(String state) {
		final CalendarEntryDto entry = getEntry();
		// Unknown or blank text resets the state to 0 rather than keeping the old one.
		entry.setState(0);

		// trim and check for default value
		if ( (state=StringUtils.trimToNull(state)) != null ) {
			// update the state as required
			for ( int i=0; i<WorkTimeCalendar.Day.STATE_NAMES.length; ++i ) {
				if ( state.equalsIgnoreCase(WorkTimeCalendar.Day.STATE_NAMES[i]) ) {
					entry.setState(i);
					break;
				}
			}
		}
	}

	public String getHours() {
		final List<WorkTimeCalendar.Hours> hours = getEntry().getHours();
		if ( hours != null && hours.size() > 0) {
			final StringBuilder buf = new StringBuilder(hours.size() * 18);
			for ( final Iterator<WorkTimeCalendar.Hours> it = hours.iterator(); it.hasNext(); ) {
				buf.append(it.next().toString(timezone));
				if ( it.hasNext() ) {
					buf.append(", ");
				}
			}
			return buf.toString();
		}

		return "";
	}

	public void setHours(String hours) throws IllegalArgumentException {
		final CalendarEntryDto entry = getEntry();
		List<WorkTimeCalendar.Hours> result = null;
		// Blank input clears the hours with null; tokens that are not exactly "from-to" are
		// skipped silently.
		if ( (hours=StringUtils.trimToNull(hours)) != null) {
			// split the hours list
			for ( final StringTokenizer parser = new StringTokenizer(hours, ","); parser.hasMoreTokens(); ) {
				// parse next hours definition
				final String[] range = StringUtils.split(parser.nextToken(), '-');
				if ( range.length == 2) {
					if ( result == null) {
						result = new ArrayList<WorkTimeCalendar.Hours>(4);
					}
					result.add(new WorkTimeCalendar.Hours(range[0], range[1], timezone));
				}
			}
		}
		entry.setHours(result);
	}

	public boolean getDisabled() {
		final Object disabled = getEntry().getAttribute("disabled");
		// Accepts either a Boolean or its string form; anything else counts as false.
		return disabled != null && Boolean.valueOf(String.valueOf(disabled)).booleanValue();
	}

	public void setDisabled(final Boolean disabled) {
		getEntry().setAttribute("disabled", disabled);
	}

	/**
	 * @return the description of the entry, with HTML characters escaped.
	 */
	public String getDescription() {
		return StringEscapeUtils.escapeHtml(getEntry().getDescription());
	}

}
