/*
 * Form-backing bean for the periodic background build schedule. load() reads the start time and
 * period from Config for display. save() writes them back, saves Config as the request's current
 * user, then reconfigures background build processing. The period is held in minutes here but
 * stored in seconds in Config.
 */
package com.oblavel.codebeamer.controller.sysadmin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.context.BackgroundProcessManager;
import com.oblavel.codebeamer.controller.ControllerUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ConfigSysadminPeriodicalBuildCommand {
	/**
	 * Hour and minute default to 0, so the form shows 00:00 when Config has no start time.
	 */
	private Integer hour = 0;
	private Integer minute = 0;
	/**
	 * Has no default, and save() needs it set because it is unboxed when converted to seconds.
	 */
	private Long period;
	private Boolean runNow = Boolean.FALSE;

	public Integer getHour() {
		return hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	public Integer getMinute() {
		return minute;
	}

	public void setMinute(Integer minute) {
		this.minute = minute;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public Boolean getRunNow() {
		return runNow;
	}

	public void setRunNow(Boolean runNow) {
		this.runNow = runNow;
	}

	public void load() {
		Date dt = Config.getStartBackgroundProcessingAt();
		if (dt != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			this.hour = cal.get(Calendar.HOUR_OF_DAY);
			this.minute = cal.get(Calendar.MINUTE);
		}

		// Config holds seconds, and integer division truncates to whole minutes: 3600 gives 60,
		// and 90 gives 1.
		this.period = Config.getBackgroundProcessingPeriod() / 60L;
	}

	public void save(HttpServletRequest request) throws Exception {
		// The calendar starts at the current moment, so only the time of day is replaced and the
		// date stays today.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, minute);
		start.set(Calendar.SECOND, 0);

		Calendar now = Calendar.getInstance();
		// A start time already passed today moves to tomorrow, so the first run is in the future.
		// For example, 09:00 submitted at 14:30 becomes 09:00 the next day.
		if (start.before(now)) {
			// Add one day
			start.add(Calendar.DAY_OF_YEAR, 1);
		}
		Config.setStartBackgroundProcessingAt(start.getTime());
		// Converts minutes back to seconds, so 60 becomes 3600.
		Config.setBackgroundProcessingPeriod(TimeUnit.MINUTES.toSeconds(period));
		Config.save(ControllerUtils.getCurrentUser(request));

		// A null runNow counts as false.
		new BackgroundProcessManager(request).setupBackgroundBuildProcessing(runNow != null && runNow.booleanValue());
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
