package com.oblavel.codebeamer.wiki.plugins;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractAgileWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.time.AutomaticReleaseSelector;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsCommand;

/**
 * Shows the time left in a release ("releaseId"; with "automaticReleaseSelection" its sub-release ending first): the days until its end
 * (only the workdays of the project calendar with "applyProjectCalendar") and the remaining work and open items of the last snapshot.
 */
public class RemainingTimePlugin extends AbstractAgileWikiPlugin<RemainingTimePlugin.RemainingTimeCommand> {

	/**
	 * The burn trend parameters, plus automaticReleaseSelection. That flag is false by default, so
	 * the release named by releaseId is shown as given.
	 */
	public static class RemainingTimeCommand extends BurnTrendsCommand {
		private boolean automaticReleaseSelection = false;

		public boolean isAutomaticReleaseSelection() {
			return automaticReleaseSelection;
		}

		public void setAutomaticReleaseSelection(boolean automaticReleaseSelection) {
			this.automaticReleaseSelection = automaticReleaseSelection;
		}
	}

	@Autowired
	private ChartDataCalculator chartDataCalculator;
	@Autowired
	private AutomaticReleaseSelector automaticReleaseSelector;

	/**
	 * Parameters with no matching property on the command are ignored instead of failing the
	 * binding.
	 */
	public RemainingTimePlugin() {
		setIgnoreUnknownFields(true);
	}

	@Override
	public RemainingTimeCommand createCommand() throws PluginException {
		return new RemainingTimeCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, RemainingTimeCommand command, Map params) throws PluginException {
		TrackerItemDto release = discoverRelease(getUser(), command.getReleaseId(), binder);
		if (release == null) {
			throw new PluginException("Release not found: " + command.getReleaseId());
		}
		// The given release is looked up and checked first, so a bad releaseId fails with its own
		// id. Only then may the selection replace it with the sub-release ending first.
		if (command.isAutomaticReleaseSelection()) {
			release = automaticReleaseSelector.findReleaseWithNearestEndDate(EntityCache.getInstance(getUser()), release);
		}
		Map model = new HashMap();
		model.put("release", release);

		SortedMap<Date, TrackerItemStatsDto> stats = chartDataCalculator.getSelectiveReleaseIssueStats(getUser(), release, null,
				Collections.singleton(TrackerTypeDto.TESTRUN), true, true, EnumSet.noneOf(TrackerItemDto.Flag.class));
		// With no snapshot, openItems and remainingMillis are left out of the model, so the
		// template must handle their absence.
		if (!stats.isEmpty()) {
			model.put("openItems", Integer.valueOf(stats.get(stats.lastKey()).getOpenItems()));
			model.put("remainingMillis", stats.get(stats.lastKey()).getRemainingMillis());
		}

		// Counts the days from today (inclusive) up to the end date (exclusive), both truncated by
		// WorkTimeCalendar. If today is Monday and the end is Thursday, that gives 3. An end date
		// of today or earlier gives 0. Without a project calendar every day counts.
		if (release.getEndDate() != null) {
			WorkTimeCalendar calendar = command.isApplyProjectCalendar() ? ProjectManager.getInstance().getWorkTimeCalender(getUser(), release.getProject().getId()) : null;
			Calendar end = Calendar.getInstance();
			end.setTime(release.getEndDate());
			end = WorkTimeCalendar.truncate(end);
			int days = 0;
			for (Calendar day = WorkTimeCalendar.truncate(Calendar.getInstance()); day.before(end); day.add(Calendar.DATE, 1)) {
				if (calendar == null || calendar.isWorkday(day)) {
					days++;
				}
			}
			model.put("remainingDays", Integer.valueOf(days));
		}
		return model;
	}

	@Override
	protected String getTemplateFilename() {
		return "remainingTime-plugin.vm";
	}
}
