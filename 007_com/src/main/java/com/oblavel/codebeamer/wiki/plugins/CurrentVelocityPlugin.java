package com.oblavel.codebeamer.wiki.plugins;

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
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractAgileWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.currentvelocity.CurrentVelocityData;
import com.oblavel.codebeamer.wiki.plugins.currentvelocity.CurrentVelocityDataSource;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsCommand;

/**
 * Shows the current velocity of a release ("releaseId", "team"): the items and story points open at the last snapshot, and those
 * resolved and created since the first snapshot; "dataSource" tells whether items, story points or both are shown.
 */
public class CurrentVelocityPlugin extends AbstractAgileWikiPlugin<BurnTrendsCommand> {

	@Autowired
	private ChartDataCalculator chartDataCalculator;

	public CurrentVelocityPlugin() {
		// Parameters that match no command property are ignored rather than reported as binding
		// errors.
		setIgnoreUnknownFields(true);
	}

	@Override
	public BurnTrendsCommand createCommand() throws PluginException {
		return new BurnTrendsCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, BurnTrendsCommand command, Map params) throws PluginException {
		TrackerItemDto release = discoverRelease(getUser(), command.getReleaseId(), binder);
		// A release that cannot be found aborts rendering with an error naming the requested id.
		if (release == null) {
			throw new PluginException("Release not found: " + command.getReleaseId());
		}
		// Test runs are left out; the map is sorted by snapshot date, so firstKey and lastKey are
		// the oldest and newest snapshot.
		SortedMap<Date, TrackerItemStatsDto> stats = chartDataCalculator.getSelectiveReleaseIssueStats(getUser(), release, getTeam(getUser(), command.getTeam()),
				Collections.singleton(TrackerTypeDto.TESTRUN), true, true, EnumSet.noneOf(TrackerItemDto.Flag.class));

		Map model = new HashMap();
		model.put("release", release);
		model.put("dataSource", CurrentVelocityDataSource.lookup(command.getDataSource()));
		// With no snapshots the model holds no "velocity" entry.
		if (!stats.isEmpty()) {
			TrackerItemStatsDto first = stats.get(stats.firstKey());
			TrackerItemStatsDto last = stats.get(stats.lastKey());
			// Resolved and created figures are last minus first, e.g. 40 resolved at the first
			// snapshot and 55 at the last gives 15.
			model.put("velocity", new CurrentVelocityData(stats.lastKey(), last.getOpenItems(), last.getOpenPoints(),
					Long.valueOf(last.getResolvedAndClosedTrackerItems() - first.getResolvedAndClosedTrackerItems()),
					Long.valueOf(last.getAllItems() - first.getAllItems()),
					Long.valueOf(points(last.getClosedPoints()) - points(first.getClosedPoints())),
					Long.valueOf(points(last.getTotalPoints()) - points(first.getTotalPoints()))));
		}
		return model;
	}

	/**
	 * A missing point total counts as 0 in the differences.
	 */
	private static int points(Integer points) {
		return points != null ? points.intValue() : 0;
	}

	@Override
	protected String getTemplateFilename() {
		return "currentVelocity-plugin.vm";
	}
}
