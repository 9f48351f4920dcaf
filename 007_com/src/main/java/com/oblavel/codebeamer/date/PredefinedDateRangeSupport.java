/*
 * Builds a fixed catalog of named date ranges in five groups (Day, Week, Month, Quarter, Year).
 * Each entry pairs two signed offset strings, such as "-1d" and "+0d", with two moment.js
 * expressions that compute the range's boundaries in the browser. The static lists are built once
 * and shared by all callers: getAllByGroups returns them as they are and getAll flattens them. The
 * localized variants return new groups and copied ranges whose labels come from the MessageSource,
 * falling back to the plain name when no message exists. getFirstDayOfWeek is a separate static
 * helper that turns the user's country or the request locale into a zero-based week start where
 * Sunday is 0.
 */
package com.oblavel.codebeamer.date;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class PredefinedDateRangeSupport {
	
	/**
	 * Injected by Spring and used only by the localizing methods, so those work only on the
	 * managed bean, not on an instance created with new.
	 */
	@Autowired
	private MessageSource messageSource;
	
	private static final String JS_PREFIX = "moment().";
	/**
	 * Resets a moment to 00:00:00.000; appended after an offset so that a lower boundary covers
	 * the whole first day.
	 */
	private static final String JS_DAY_BEGIN = "hours(0).minutes(0).seconds(0).milliseconds(0)";
	/**
	 * Moves a moment to 23:59:59.999, so that an upper boundary includes its last day up to the
	 * final millisecond.
	 */
	private static final String JS_DAY_END = "hours(23).minutes(59).seconds(59).milliseconds(999)";
	
	/**
	 * Each range has a name, a lower and an upper offset string, and lower and upper JavaScript
	 * expressions. For example, "Last 7 Days" evaluates in moment.js from the start of the day
	 * seven days back to the end of today.
	 */
	private static final List<PredefinedDateRange> DAY_RANGES = Arrays.asList(
			// Named 'Today',
			// from 0 day ago until 0 day in the future (today),
			// from beginning of today until end of today,
			new PredefinedDateRange("Today", "-0d", "+0d",
					JS_PREFIX + JS_DAY_BEGIN,
					JS_PREFIX + JS_DAY_END),
			// Named 'Today and yesterday',
			// from 1 day ago until 0 day in the future (today),
			// from beginning of yesterday until end of today,
			new PredefinedDateRange("Today and yesterday", "-1d", "+0d",
					JS_PREFIX + "subtract(1, 'd')." + JS_DAY_BEGIN,
					JS_PREFIX + JS_DAY_END),
			// Named 'Yesterday',
			// from 1 day ago until 0 day ago (today),
			// from beginning of yesterday until end of yesterday,
			new PredefinedDateRange("Yesterday", "-1d", "-0d",
					JS_PREFIX + "subtract(1, 'd')." + JS_DAY_BEGIN,
					JS_PREFIX + "subtract(1, 'd')." + JS_DAY_END),
			// Named 'Tomorrow',
			// from 0 day in the future (today) until 1 day in the future,
			// from beginning of tomorrow until end of tomorrow,
			new PredefinedDateRange("Tomorrow", "+0d", "+1d",
					JS_PREFIX + "add(1, 'd')." + JS_DAY_BEGIN,
					JS_PREFIX + "add(1, 'd')." + JS_DAY_END),
					
			new PredefinedDateRange("Last 7 Days", "-7d", "+0d",
					JS_PREFIX + "subtract(7, 'd')." + JS_DAY_BEGIN,
					JS_PREFIX + JS_DAY_END),
			new PredefinedDateRange("Last 30 Days", "-30d", "+0d",
					JS_PREFIX + "subtract(30, 'd')." + JS_DAY_BEGIN,
					JS_PREFIX + JS_DAY_END),
			new PredefinedDateRange("Last 60 Days", "-60d", "+0d",
					JS_PREFIX + "subtract(60, 'd')." + JS_DAY_BEGIN,
					JS_PREFIX + JS_DAY_END),
			new PredefinedDateRange("Last 90 Days", "-90d", "+0d",
					JS_PREFIX + "subtract(90, 'd')." + JS_DAY_BEGIN,
					JS_PREFIX + JS_DAY_END),
			new PredefinedDateRange("Last 120 Days", "-120d", "+0d",
					JS_PREFIX + "subtract(120, 'd')." + JS_DAY_BEGIN,
					JS_PREFIX + JS_DAY_END),
					
			new PredefinedDateRange("Next 7 Days", "-0d", "+7d",
					JS_PREFIX + JS_DAY_BEGIN,
					JS_PREFIX + "add(7, 'd')." + JS_DAY_END),
			new PredefinedDateRange("Next 30 Days", "-0d", "+30d",
					JS_PREFIX + JS_DAY_BEGIN,
					JS_PREFIX + "add(30, 'd')." + JS_DAY_END),
			new PredefinedDateRange("Next 60 Days", "-0d", "+60d",
					JS_PREFIX + JS_DAY_BEGIN,
					JS_PREFIX + "add(60, 'd')." + JS_DAY_END),
			new PredefinedDateRange("Next 90 Days", "-0d", "+90d",
					JS_PREFIX + JS_DAY_BEGIN,
					JS_PREFIX + "add(90, 'd')." + JS_DAY_END),
			new PredefinedDateRange("Next 120 Days", "-0d", "+120d",
					JS_PREFIX + JS_DAY_BEGIN,
					JS_PREFIX + "add(120, 'd')." + JS_DAY_END));
	
	private static final List<PredefinedDateRange> WEEK_RANGES = Arrays.asList(
			new PredefinedDateRange("This week", "-0w", "+0w",
					JS_PREFIX + "startOf('week')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('week')." + JS_DAY_END),
			new PredefinedDateRange("Current and previous week", "-1w", "+0w",
					JS_PREFIX + "startOf('week').subtract(1, 'w')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('week')." + JS_DAY_END),
			new PredefinedDateRange("Current and next week", "-0w", "+1w",
					JS_PREFIX + "startOf('week')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('week').add(1, 'w')." + JS_DAY_END),
			new PredefinedDateRange("Last week", "-1w", "-0w",
					JS_PREFIX + "startOf('week').subtract(1, 'w')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('week').subtract(1, 'w')." + JS_DAY_END),
			new PredefinedDateRange("Next week", "+0w", "+1w",
					JS_PREFIX + "startOf('week').add(1, 'w')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('week').add(1, 'w')." + JS_DAY_END));

	/**
	 * The offset strings use 'm' for month, but the moment.js expressions must use 'M', because in
	 * moment.js 'm' means minutes.
	 */
	private static final List<PredefinedDateRange> MONTH_RANGES = Arrays.asList(
			new PredefinedDateRange("This month", "-0m", "+0m",
					JS_PREFIX + "startOf('month')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('month')." + JS_DAY_END),
			new PredefinedDateRange("Current and last month", "-1m", "+0m",
					JS_PREFIX + "startOf('month').subtract(1, 'M')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('month')." + JS_DAY_END),
			new PredefinedDateRange("Current and next month", "-0m", "+1m",
					JS_PREFIX + "startOf('month')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('month').add(1, 'M')." + JS_DAY_END),
			new PredefinedDateRange("Last month", "-1m", "-0m",
					JS_PREFIX + "startOf('month').subtract(1, 'M')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('month').subtract(1, 'M')." + JS_DAY_END),
			new PredefinedDateRange("Next month", "+0m", "+1m",
					JS_PREFIX + "startOf('month').add(1, 'M')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('month').add(1, 'M')." + JS_DAY_END));
	
	/**
	 * moment.js uses 'Q' as its quarter unit; startOf('quarter') and endOf('quarter') snap to the
	 * calendar quarter that contains today.
	 */
	private static final List<PredefinedDateRange> QUARTER_RANGES = Arrays.asList(			
			new PredefinedDateRange("This quarter", "-0q", "+0q",
					JS_PREFIX + "startOf('quarter')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('quarter')." + JS_DAY_END),
			new PredefinedDateRange("Current and previous quarter", "-1q", "+0q",
					JS_PREFIX + "startOf('quarter').subtract(1, 'Q')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('quarter')." + JS_DAY_END),
			new PredefinedDateRange("Current and next quarter", "-0q", "+1q",
					JS_PREFIX + "startOf('quarter')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('quarter').add(1, 'Q')." + JS_DAY_END),
			new PredefinedDateRange("Last quarter", "-1q", "-0q",
					JS_PREFIX + "startOf('quarter').subtract(1, 'Q')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('quarter').subtract(1, 'Q')." + JS_DAY_END),
			new PredefinedDateRange("Next quarter", "+0q", "+1q",
					JS_PREFIX + "startOf('quarter').add(1, 'Q')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('quarter').add(1, 'Q')." + JS_DAY_END));
	
	private static final List<PredefinedDateRange> YEAR_RANGES = Arrays.asList(			
			new PredefinedDateRange("This year", "-0y", "+0y",
					JS_PREFIX + "startOf('year')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('year')." + JS_DAY_END),
			new PredefinedDateRange("Current and previous year", "-1y", "+0y",
					JS_PREFIX + "startOf('year').subtract(1, 'y')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('year')." + JS_DAY_END),
			new PredefinedDateRange("Current and previous 2 years", "-2y", "+0y",
					JS_PREFIX + "startOf('year').subtract(2, 'y')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('year')." + JS_DAY_END),
			new PredefinedDateRange("Current and next year", "-0y", "+1y",
					JS_PREFIX + "startOf('year')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('year').add(1, 'y')." + JS_DAY_END),
			new PredefinedDateRange("Last year", "-1y", "-0y",
					JS_PREFIX + "startOf('year').subtract(1, 'y')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('year').subtract(1, 'y')." + JS_DAY_END),
			new PredefinedDateRange("Last 2 years", "-2y", "-0y",
					JS_PREFIX + "startOf('year').subtract(2, 'y')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('year').subtract(1, 'y')." + JS_DAY_END),
			new PredefinedDateRange("Next year", "+0y", "+1y",
					JS_PREFIX + "startOf('year').add(1, 'y')." + JS_DAY_BEGIN,
					JS_PREFIX + "endOf('year').add(1, 'y')." + JS_DAY_END));
			
	/**
	 * Public and shared, so a change to this list or to its groups is seen by every caller.
	 * Arrays.asList makes the list fixed-size, but it still allows set.
	 */
	public static final List<PredefinedDateRangeGroup> RANGES = Arrays.asList(
			new PredefinedDateRangeGroup("Day", DAY_RANGES), 
			new PredefinedDateRangeGroup("Week", WEEK_RANGES), 
			new PredefinedDateRangeGroup("Month", MONTH_RANGES),
			new PredefinedDateRangeGroup("Quarter", QUARTER_RANGES),
			new PredefinedDateRangeGroup("Year", YEAR_RANGES));
	
	/**
	 * Returns the shared static list itself, not a copy, and the labels are not localized.
	 */
	public List<PredefinedDateRangeGroup> getAllByGroups() {
		return RANGES;
	}
	
	public List<PredefinedDateRangeGroup> getAllByGroupsLocalized(HttpServletRequest request) {
		return getAllByGroupsLocalized(request.getLocale());
	}
	
	/**
	 * Builds a new group for each static group and localized copies of its ranges, so the labels
	 * set here never reach RANGES. Group order and range order stay as they are declared.
	 */
	public List<PredefinedDateRangeGroup> getAllByGroupsLocalized(Locale locale) {
		List<PredefinedDateRangeGroup> result = new ArrayList<PredefinedDateRangeGroup>();
		for (PredefinedDateRangeGroup group : RANGES) {
			// The key is built from the raw name, for example "date.range.group.Day.label". The
			// name itself is the default message, so a missing key yields "Day" rather than an
			// exception.
			String label = messageSource.getMessage("date.range.group." + group.getName() + ".label", null, group.getName(), locale);
			PredefinedDateRangeGroup groupLocalized = new PredefinedDateRangeGroup(group.getName());
			groupLocalized.setLabel(label);
			List<PredefinedDateRange> rangesLocalized = new ArrayList<PredefinedDateRange>();
			for (PredefinedDateRange range : group.getDateRanges()) {
				rangesLocalized.add(getRangeLocalized(range, locale));
			}
			groupLocalized.setDateRanges(rangesLocalized);
			result.add(groupLocalized);		
		}
		return result;	
	}
	 		 
	/**
	 * Returns a new list on each call, in the order Day, Week, Month, Quarter, Year. The elements
	 * are the shared static instances, so callers must not change them.
	 */
	public List<PredefinedDateRange> getAll() {
		List<PredefinedDateRange> result = new ArrayList<>();
		result.addAll(DAY_RANGES);
		result.addAll(WEEK_RANGES);
		result.addAll(MONTH_RANGES);
		result.addAll(QUARTER_RANGES);
		result.addAll(YEAR_RANGES);
		return result;
	}
	
	public List<PredefinedDateRange> getAllLocalized(HttpServletRequest request) {
		return getAllLocalized(request.getLocale());
	}
	
	/**
	 * Each range goes through getRangeLocalized, so the result holds copies, and the shared
	 * entries returned by getAll are left unlabeled.
	 */
	public List<PredefinedDateRange> getAllLocalized(Locale locale) {
		List<PredefinedDateRange> result = new ArrayList<PredefinedDateRange>();
		for (PredefinedDateRange range : getAll()) {
			result.add(getRangeLocalized(range, locale));
		}
		return result;
	}
	
	/**
	 * Returns a zero-based day index: 0 for Sunday, 1 for Monday, and so on. A logged-in user's
	 * stored country takes precedence over the request locale.
	 */
	public static Integer getFirstDayOfWeek(HttpServletRequest request) {
		int firstDayOfWeek = 0; //Default: Sunday
		UserDto user = ControllerUtils.getCurrentUser(request);
		if( user != null) {
			String userCountry = user.getCountry();
			// The first available locale whose country code equals the user's country is used. If
			// the user has no country or no locale matches, the result stays at the Sunday
			// default.
			Locale[] locales = Locale.getAvailableLocales();
			Locale userLocale = null;
			if( userCountry != null) {
				for(Locale locale : locales){
					if(userCountry.equals(locale.getCountry())){
						userLocale = locale;
						break;
					}
				}
			}
			if( userLocale != null) {
				Calendar calendar = Calendar.getInstance(userLocale);
				if( calendar != null) {
					// Calendar numbers days from SUNDAY = 1, so subtracting 1 shifts to Sunday =
					// 0. For example, a country whose week starts on Monday (Calendar.MONDAY = 2)
					// yields 1.
					firstDayOfWeek = calendar.getFirstDayOfWeek()-1;
				}
			}
		} else {
			// This path is taken only when there is no current user; a null locale also keeps the
			// Sunday default.
			Locale requestLocale = ControllerUtils.getLocale(request);
			if (requestLocale != null) {
				Calendar calendar = Calendar.getInstance(requestLocale);
				if (calendar != null) {
					firstDayOfWeek = calendar.getFirstDayOfWeek() - 1;
				}
			}
		}

		return Integer.valueOf(firstDayOfWeek);
	}
	
	/**
	 * Sets the label on the object returned by clone rather than on the shared static range, so
	 * concurrent requests in different locales do not overwrite each other's labels.
	 */
	private PredefinedDateRange getRangeLocalized(PredefinedDateRange range, Locale locale) {
		PredefinedDateRange rangeLocalized = range.clone();
		// The key embeds the range name verbatim, spaces included, for example "date.range.Last 7
		// Days.label". The name is the fallback text when no message is found.
		rangeLocalized.setLabel(messageSource.getMessage("date.range." + range.getName() + ".label", null, range.getName(), locale));			
		return rangeLocalized;
	}

}
