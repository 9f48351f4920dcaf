/*
 * Backs a commit browser filter made of a comment/revision/file text, a user, a start and end date
 * and a named range. The user dropdown is built lazily from per-submitter commit counts of the
 * current repository and cached in the field. The range keyword is applied only inside
 * getDateRange, which may overwrite startDate before both date strings are parsed with the user's
 * settings.
 */
package com.oblavel.codebeamer.controller.scm;

import com.oblavel.codebeamer.persistence.dao.impl.ScmChangeSetDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.DateRange;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.springframework.beans.PropertyValue;

public class BrowseCommitForm extends BrowseRepositoryForm {
	/**
	 * Label for submitters with a blank name; such options get the value "--", so they stay apart
	 * from the Any option's empty value.
	 */
	private static String UNKNOWN_ATHOR = "Unknown";
	private static String anyUserLabel = "Any";

	private String commentRevisionOrFile;
	private String startDate;
	private String endDate;
	private String userName;
	private List<PropertyValue> userOptions;
	private String range;

	/**
	 * Runs at most once per form while the cache is null: first an Any option with empty value,
	 * then one option per submitter labelled "name (count)" with a locale-formatted count, e.g.
	 * "name (1,234)". Option order follows the map's key iteration order.
	 */
	private List<PropertyValue> generateUserOptions() {
		if (userOptions == null) {
			Map<UserDto, Integer> commits = ScmChangeSetDaoImpl.getInstance().findChangeSetStatsByRepositoryGroupedBySubmitters(getRepositoryId());
			setUserOptions(new ArrayList<PropertyValue>());
			userOptions.add(new PropertyValue(anyUserLabel, ""));
			NumberFormat fmt = NumberFormat.getInstance();

			for (UserDto user : commits.keySet()) {
				String authorLabel = user.getName();
				String authorValue = authorLabel;

				// Null, empty and whitespace-only names all count as blank here.
				if (StringUtils.isBlank(authorLabel)) {
					authorLabel = UNKNOWN_ATHOR;
					authorValue = "--";
				}

				String lbl = authorLabel + " (" + fmt.format(commits.get(user)) + ")";
				userOptions.add(new PropertyValue(lbl, authorValue));
			}
		}

		return userOptions;
	}

	public void setUserOptions(List<PropertyValue> userOptions) {
		this.userOptions = userOptions;
	}

	public List<PropertyValue> getUserOptions() {
		if( userOptions == null ) {
			generateUserOptions();
		}
		return userOptions;
	}

	/**
	 * The range is applied first because it may replace startDate; endDate is never changed by it.
	 */
	public DateRange getDateRange(UserDto user, Locale locale) {
		calculateDatesFromRange(user, locale);
		return new DateRange(FancyDate.getInstance(getStartDate(), user, locale), FancyDate.getInstance(getEndDate(), user, locale));
	}

	public List<Integer> getMatchingCommitIds() {
		return null;
	}

	public void setCommentRevisionOrFile(String commitRevisionOrFile) {
		this.commentRevisionOrFile = commitRevisionOrFile;
	}

	public String getCommentRevisionOrFile() {
		return commentRevisionOrFile;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	/**
	 * Range-derived start dates are formatted with this, and getDateRange then parses them back
	 * through FancyDate with the same user.
	 */
	public FastDateFormat getDefaultDateFormat(UserDto user) {
		return user != null ? user.getDateTimeFormat() : FastDateFormat.getInstance("MMM dd yyyy HH:mm");
	}

	/**
	 * Does nothing without a range, or when only an end date is given, so an explicit end without
	 * a start is left alone. Otherwise it starts from midnight today in the user's calendar and
	 * overwrites only startDate. Unknown keywords also leave both dates unchanged.
	 */
	private void calculateDatesFromRange(UserDto user, Locale locale) {
		if (StringUtils.isEmpty(range) || (StringUtils.isEmpty(startDate) && !StringUtils.isEmpty(endDate))) {
			return;
		}

		Calendar date = DateUtils.truncate(FancyDate.getCalendar(user), Calendar.DATE);

		if (range.equals("month")) {
			// "month" is 30 days back rather than one calendar month. "week" jumps to the first
			// day of the current week, e.g. a Wednesday with Monday as the first day moves back
			// two days. "day" is yesterday's midnight, and "year" is the same date one year
			// earlier.
			date.add(Calendar.DAY_OF_YEAR, -30);
		} else if (range.equals("week")) {
			date.set(Calendar.DAY_OF_WEEK, date.getFirstDayOfWeek());
		} else if (range.equals("day")) {
			date.add(Calendar.DAY_OF_WEEK, -1);
		} else if (range.equals("year")) {
			date.add(Calendar.YEAR, -1);
		} else {
			return;
		}

		FastDateFormat df = getDefaultDateFormat(user);

		String startDateStr = df.format(date.getTime());
		setStartDate(startDateStr);
	}
}
