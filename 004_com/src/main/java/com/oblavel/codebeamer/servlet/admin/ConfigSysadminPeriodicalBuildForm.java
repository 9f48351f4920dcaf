/*
 * Backs the periodic background build settings page with a Struts validator form. reset fills the
 * hour, minute and period fields from Config, showing the period in minutes. validate first runs
 * the declared validation. If that passes, it parses the fields, works out the next start time and
 * writes it and the period to Config. It then saves Config and reschedules background processing.
 * Saving happens inside validate, so Config changes only on a submit whose declared checks all
 * pass.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.servlet.Startup;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorForm;

/**
 * The ConfigSysadminPeriodicalBuildForm representing the periodical background build settings form.
 */
public class ConfigSysadminPeriodicalBuildForm extends DynaValidatorForm {

	private static final Logger logger = Logger.getLogger(ConfigSysadminPeriodicalBuildForm.class);

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest req) {

		super.reset(mapping, req);

		// With no configured start time, the form shows 0:00.
		int hour = 0;
		int minute = 0;

		final Date dt = Config.getStartBackgroundProcessingAt();
		if (dt != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
		}

		set("hour", Integer.toString(hour));
		set("minute", Integer.toString(minute));
		set("period", Long.toString(Config.getBackgroundProcessingPeriod()/60));

		// by default, don't run the background process immediately on save
		set("runNow", false);
	}

	/**
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {

		ActionErrors errors = super.validate(mapping, req);
		if (errors == null) {
			errors = new ActionErrors();
		}

		// Returning here leaves Config untouched when any declared check fails, and keeps
		// unchecked text away from the parseInt calls below.
		if (! errors.isEmpty()) {
			return errors;
		}

		final int hour = Integer.parseInt((String)get("hour"));
		final int minute = Integer.parseInt((String)get("minute"));
		// Config stores the period in seconds, so an entry of 90 minutes becomes 5400; reset
		// divides by 60 to show it again.
		final long period = Integer.parseInt((String)get("period")) * 60; // user enters period in minutes
		final Boolean runNow = (Boolean)get("runNow");

		Calendar now = Calendar.getInstance();

		// set start time
		Calendar start = Calendar.getInstance();
		// The start time is today at hour:minute:00, and milliseconds keep their current value.
		// For example, at 14:30 an entry of 9:00 lies in the past, so it moves to 9:00 tomorrow.
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, minute);
		start.set(Calendar.SECOND, 0);
		// if start time has already passed for today, do it the next day.
		if (start.before(now)) {
			// add 1 day
			start.add(Calendar.DAY_OF_YEAR, 1);
		}

		Config.setStartBackgroundProcessingAt(start.getTime());
		Config.setBackgroundProcessingPeriod(period);
		
		// Any failure while saving or rescheduling becomes a global "error.io.error" message, so
		// the form counts as invalid and is shown again with the exception text.
		try {
			Config.save(ControllerUtils.getCurrentUser(req));
			// refresh scheduled services
			Startup.setupBackgroundBuildProcessing(getServlet().getServletContext(), runNow != null && runNow);
		} catch (Exception e) {
			logger.error("Exception", e);
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("error.io.error", e.getMessage()));
		}

		return errors;
	}
}
