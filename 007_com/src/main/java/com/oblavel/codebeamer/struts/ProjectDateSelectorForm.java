package com.oblavel.codebeamer.struts;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.FancyDate;

import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMapping;

@SuppressWarnings("serial")
public class ProjectDateSelectorForm extends DateSelectorForm {
	private static final Logger log = Logger.getLogger(ProjectDateSelectorForm.class);
	private String projIds = "";
	/**
	 * Per-instance flag, so the default start date is applied only on the first reset, not on
	 * later requests reusing this form.
	 */
	private boolean initialized = false;

	/*
	 * Set starting date: the 1st day of the month two months back (up to the 15th)
	 * or one month back (after the 15th).
	 */
	private void setDefaultValues(UserDto user) {

		// Example: on the 10th of May the start becomes March 1st; on the 20th it becomes April
		// 1st.
		final Calendar cal = FancyDate.getCalendar(user);

		if (cal.get(Calendar.DAY_OF_MONTH) <= 15)
			cal.add(Calendar.MONTH, -2);
		else
			cal.add(Calendar.MONTH, -1);

		// Only the day is reset; the time of day stays as the calendar returned it.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Same fallback pattern as DateSelectorForm.getDefaultDateFormat, so both paths format
		// dates alike.
		final FastDateFormat format = user != null ? user.getDateTimeFormat() : FastDateFormat.getInstance("MMM dd yyyy HH:mm");
		final String dt = format.format(cal.getTime());

		log.debug("Set startDate <" + dt + ">");

		set("startDate", dt);
	}

	/**
	 * get all selected project ids<br>
	 *
	 * @see #reset(ActionMapping, HttpServletRequest)
	 * @return String of comma separated project_ids
	 */
	public String getProjIds() {
		return projIds;
	}

	/**
	 * Initialize or update this form. if there are multiple parameters
	 * names proj_id a String "," seperated list is created.
	 *
	 * @param mapping
	 * @param request
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		if (!initialized) {
			initialized = true;
			// Runs after super.reset, so this default replaces any startDate the request supplied
			// on the first call.
			setDefaultValues((UserDto) request.getUserPrincipal());
		}

		final String[] proj_id = request.getParameterValues("proj_id");
		// With no proj_id parameter, projIds keeps its previous value (initially "").
		if (proj_id != null) {
			set("proj_id", proj_id);
			projIds = StringUtils.join(proj_id, ',');
			log.debug("PROJ_ID: <" + projIds + ">");
		} else {
			log.warn("PROJ_ID: is empty");
		}
	}
}
