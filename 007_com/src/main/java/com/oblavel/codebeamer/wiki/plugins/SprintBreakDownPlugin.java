package com.oblavel.codebeamer.wiki.plugins;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.springframework.beans.PropertyEditorRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.DataBinder;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractAgileWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsCommand;

/**
 * Breaks the work of a sprint ("releaseId") down by team ("teams", comma separated ids; the whole sprint if none): the statistics of
 * the last snapshot of each.
 */
public class SprintBreakDownPlugin extends AbstractAgileWikiPlugin<SprintBreakDownPlugin.SprintBreakDownCommand> {

	/**
	 * The burn trend parameters, plus the ids of the teams to break the sprint down by.
	 */
	public static class SprintBreakDownCommand extends BurnTrendsCommand {
		private List<Integer> teams;

		public List<Integer> getTeams() {
			return teams;
		}

		public void setTeams(List<Integer> teams) {
			this.teams = teams;
		}
	}

	@Autowired
	private ChartDataCalculator chartDataCalculator;

	/**
	 * Unknown parameters are ignored instead of failing the binding. "teams" is bound from comma
	 * separated ids, e.g. "5,7" becomes [5, 7].
	 */
	public SprintBreakDownPlugin() {
		setIgnoreUnknownFields(true);
		addPropertyEditorRegistrar((PropertyEditorRegistry registry) -> registry.registerCustomEditor(List.class, "teams", new CommaStringToIntegerListPropertyEditor()));
	}

	@Override
	public SprintBreakDownCommand createCommand() throws PluginException {
		return new SprintBreakDownCommand();
	}

	@Override
	protected Map populateModel(DataBinder binder, SprintBreakDownCommand command, Map params) throws PluginException {
		TrackerItemDto release = discoverRelease(getUser(), command.getReleaseId(), binder);
		if (release == null) {
			throw new PluginException("Release not found: " + command.getReleaseId());
		}
		// The LinkedHashMap keeps the teams in the order given. The single null key stands for the
		// whole sprint. A value is null when there is no snapshot.
		Map<ReferableDto, TrackerItemStatsDto> breakDown = new LinkedHashMap<ReferableDto, TrackerItemStatsDto>();
		if (command.getTeams() == null || command.getTeams().isEmpty()) {
			breakDown.put(null, lastStats(release, null));
		} else {
			// Team ids that findById does not return are skipped without an error. If none is
			// found, the breakdown is empty rather than the whole sprint.
			for (Integer teamId : command.getTeams()) {
				TrackerItemDto team = TrackerItemManager.getInstance().findById(getUser(), teamId);
				if (team != null) {
					breakDown.put(team, lastStats(release, team));
				}
			}
		}
		Map model = new HashMap();
		model.put("release", release);
		model.put("breakDown", breakDown);
		return model;
	}

	/**
	 * @return the statistics of the last snapshot of the release for the team (all if null), or null if there is none
	 */
	private TrackerItemStatsDto lastStats(TrackerItemDto release, ReferableDto team) {
		SortedMap<Date, TrackerItemStatsDto> stats = chartDataCalculator.getSelectiveReleaseIssueStats(getUser(), release, team,
				Collections.singleton(TrackerTypeDto.TESTRUN), true, true, EnumSet.noneOf(TrackerItemDto.Flag.class));
		// The map is sorted by date, so lastKey is the newest snapshot.
		return stats.isEmpty() ? null : stats.get(stats.lastKey());
	}

	@Override
	protected String getTemplateFilename() {
		return "sprintBreakDown-plugin.vm";
	}
}
