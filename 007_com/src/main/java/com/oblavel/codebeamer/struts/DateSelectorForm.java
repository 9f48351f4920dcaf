/*
 * Struts form holding a date range, taken either from a duration string or from the startDate and
 * closeDate fields. reset copies the trimmed request parameters into the form and builds the range
 * from them. validate runs the inherited validation and then checkDates, which reads the form
 * fields, rebuilds the range, and then either reports an error or rewrites both dates in the
 * user's format. The range lives in one field that each of these calls replaces.
 */
package com.oblavel.codebeamer.struts;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This form manage date range specification.
 * <br/>It contains date format management (from 2 form fields representing a date range)
 * <br/>Form related fields: duration, startDate, closeDate.
 */
@SuppressWarnings("serial")
public class DateSelectorForm extends EncodedDynaValidatorForm {

	/**
	 * Null until reset, validate or setDateRange has run; each setDateRange call replaces it with
	 * a new range.
	 */
	private DateRange dateRange = null;

	/**
	 * Set date range
	 */
	public void setDateRange(UserDto user, Locale locale, final String duration, final String startDate, final String closeDate) {
		// A non-null duration takes precedence, so the start and close strings are ignored
		// whenever one is given.
		if (duration != null) {
			dateRange = new DateRange(duration, user != null ? user.getTimeZone() : null);
		} else {
			dateRange = new DateRange(FancyDate.getInstance(startDate, user, locale), FancyDate.getInstance(closeDate, user, locale));
		}
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	/**
	 * Get default date format which should be used to check and display.
	 */
	public FastDateFormat getDefaultDateFormat(UserDto user) {
		// Without a user, a fixed month-day-year-hour-minute pattern is used for both checking and
		// display.
		return user != null ? user.getDateTimeFormat() : FastDateFormat.getInstance("MMM dd yyyy HH:mm");
	}

	/*
	 * Check date range
	 */
	protected void checkDates(ActionErrors errors, UserDto user, Locale locale) {

		String duration = null;

		// getString throws IllegalArgumentException when the form defines no duration property;
		// duration then stays null and the range is built from the two dates.
		try {
			duration = StringUtils.trimToNull(getString("duration"));
		} catch (IllegalArgumentException ill) {
			// duration field is not present on all forms
		}

		final String startDate = getString("startDate");
		final String closeDate = getString("closeDate");

		// Must run before the check below, since it replaces dateRange with one built from the
		// current field values.
		setDateRange(user, locale, duration, startDate, closeDate);

		// An invalid range leaves both fields as the user typed them. A valid one has them
		// rewritten in the default format, with a missing end becoming an empty string.
		if (!dateRange.isRangeValid()) {
			errors.add("startDate", new ActionMessage("errors.start.close.date"));
		} else {
			final FastDateFormat df = getDefaultDateFormat(user);
			set("startDate", (dateRange.getBegin() != null) ? df.format(dateRange.getBegin()) : "");
			set("closeDate", (dateRange.getEnd() != null) ? df.format(dateRange.getEnd()) : "");
		}
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

		final ActionErrors errors = super.validate(mapping, request);

		// The principal is cast to UserDto; without a logged-in user it is null, which selects the
		// fallback format and a null time zone.
		UserDto user = (UserDto) request.getUserPrincipal();
		checkDates(errors, user, request.getLocale());

		return errors;
	}

	/**
	 * Initialize or update this form.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		UserDto user = (UserDto) request.getUserPrincipal();

		// Blank or whitespace-only parameters become null and leave the field as reset by the
		// superclass.
		String startDate = StringUtils.trimToNull(request.getParameter("startDate"));
		if (startDate != null) {
			set("startDate", startDate);
		}

		String closeDate = StringUtils.trimToNull(request.getParameter("closeDate"));
		if (closeDate != null) {
			set("closeDate", closeDate);
		}

		String duration = StringUtils.trimToNull(request.getParameter("duration"));
		if (duration != null) {
			set("duration", duration);
		}

		// The range is built from the request parameters, not the form fields, so dates missing
		// from the request reach FancyDate as null.
		setDateRange(user, request.getLocale(), duration, startDate, closeDate);
	}

}
