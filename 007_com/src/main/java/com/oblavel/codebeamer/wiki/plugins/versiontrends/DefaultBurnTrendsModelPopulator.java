/*
 * Builds the map model for the burn trends chart of a single release. populate loads the release
 * and turns the tracker-type filter into a set of excluded tracker types. It turns the
 * closed/resolved switch into item flags to exclude, then fetches dated statistics. It then puts
 * either an invalid-dates marker, the available interval options, or a waiting count into the
 * model. When data generation is enabled and the user holds tracker_admin on the release's
 * project, statistics are first recreated manually for the current date. The statistics are then
 * read with the fourth flag false. Otherwise, or if that read returns null, they are read with it
 * true.
 */
package com.oblavel.codebeamer.wiki.plugins.versiontrends;

import com.oblavel.codebeamer.chart.ChartDataCalculator;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractTimeIntervalDisplayOptionCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultBurnTrendsModelPopulator implements BurnTrendsModelPopulator {

	private final ChartDataCalculator chartDataCalculator;
	private final ProjectManager projectManager;
	private final TrackerItemManager trackerItemManager;
	private final TrackerItemStatisticsDao trackerItemStatisticsDao;

	@Autowired
	public DefaultBurnTrendsModelPopulator(ChartDataCalculator chartDataCalculator, ProjectManager projectManager, TrackerItemManager trackerItemManager, TrackerItemStatisticsDao trackerItemStatisticsDao) {
		super();
		this.chartDataCalculator = chartDataCalculator;
		this.projectManager = projectManager;
		this.trackerItemManager = trackerItemManager;
		this.trackerItemStatisticsDao = trackerItemStatisticsDao;
	}

	@Override
	public Map populate(BurnTrendsContext burnTrendsContext) {
		Map result = new HashMap();
		TrackerItemDto release = this.trackerItemManager.findById(burnTrendsContext.getUser(), burnTrendsContext.getReleaseId());

		Collection<TrackerTypeDto> excludedTypes = Collections.<TrackerTypeDto>emptyList();
		// The filter is expressed by exclusion. For example, TEST_RUNS_ONLY copies every tracker
		// type and removes TESTRUN, so only test runs remain. ALL_TRACKER_ITEMS excludes nothing.
		// DEFAULT and any other value exclude only TESTRUN.
		switch (burnTrendsContext.getTrackerTypes()) {
			case DEFAULT:
				excludedTypes = Collections.singleton(TrackerTypeDto.TESTRUN);
				break;
			case TEST_RUNS_ONLY:
				// A new copy is made so that TrackerTypeDto.TYPES itself is not changed by the
				// removal.
				excludedTypes = new ArrayList<>(TrackerTypeDto.TYPES);
				excludedTypes.remove(TrackerTypeDto.TESTRUN);
				break;
			case ALL_TRACKER_ITEMS:
				excludedTypes = Collections.<TrackerTypeDto> emptyList();
				break;
			default:
				excludedTypes = Collections.singleton(TrackerTypeDto.TESTRUN);
				break;
		}

		Set<TrackerItemDto.Flag> excludeFlags = new HashSet<>();
		if (!burnTrendsContext.isClosedOrResolvedPermitted()) {
			excludeFlags.add(TrackerItemDto.Flag.Closed);
			excludeFlags.add(TrackerItemDto.Flag.Resolved);
		}

		SortedMap<Date, TrackerItemStatsDto> data = null;
		// Statistics are recreated only when both the context switch and the user's permission
		// allow it. Otherwise data stays null and the fallback read below runs.
		if (burnTrendsContext.isDataGenerationEnabled()) {
			final boolean isUserAllowedToGenerateData = hasUserRoleToGenerateData(burnTrendsContext.getUser(), release.getProject());
			if (isUserAllowedToGenerateData) {
				trackerItemStatisticsDao.createReleaseTeamStats(Collections.singletonList(release.getId()), new Date(), TrackerItemStatisticsDao.ReleaseTeamStatsCreationType.MANUAL);
				data = chartDataCalculator.getSelectiveReleaseIssueStats(burnTrendsContext.getUser(), release, burnTrendsContext.getTeam(), excludedTypes, true, false, excludeFlags);
			}
		}

		if (data == null) {
			data = chartDataCalculator.getSelectiveReleaseIssueStats(burnTrendsContext.getUser(), release, burnTrendsContext.getTeam(), excludedTypes, true, true, excludeFlags);
		}

		result.put("release", release);

		// A release that starts on the same day as it ends, or after it ends, cannot be charted.
		// The user is added to the model so the view can react to this. If the release or either
		// date is missing, this check is skipped.
		if (release != null && release.getStartDate() != null && release.getEndDate() != null && (DateUtils.isSameDay(release.getStartDate(), release.getEndDate()) || release.getStartDate().compareTo(release
				.getEndDate()) > 0)) {
			// Release start date is not before its end date
			// We cannot generate chart
			result.put("user", burnTrendsContext.getUser());
			result.put("invalidReleaseDates", Boolean.TRUE);
		} else if (data.size() > 1) {
			result.put("standardTimeIntervalsAndGrouping", AbstractTimeIntervalDisplayOptionCommand.StandardTimeIntervalsAndGrouping.values());
		} else {
			// With fewer than two points, the model says how many more points are needed: none
			// gives 2, one gives 1.
			result.put("daysToWait", 2 - data.size());

			// The generate-data permission is offered only when the release has no start date, or
			// its start date is today or earlier.
			if (release != null &&
					(release.getStartDate() == null || release.getStartDate() != null && (
							DateUtils.isSameDay(release.getStartDate(), new Date()) || release.getStartDate().before(new Date()))
					)) {
				result.put("hasUserGenerateData", hasUserRoleToGenerateData(burnTrendsContext.getUser(), release.getProject()));
			}
		}
		return result;
	}

	private boolean hasUserRoleToGenerateData(UserDto user, ProjectDto project) {
		return projectManager.hasUserPermission(user, project, new EntityPermission[]{ProjectPermission.tracker_admin});
	}
}
