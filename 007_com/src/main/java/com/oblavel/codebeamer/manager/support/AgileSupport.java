/*
 * Supports agile views by finding a project's default user-story tracker and its status choices,
 * and by picking the earliest open release. The release can come from the project's release
 * trackers or from the release trackers related to a given tracker. It also turns stories grouped
 * by board column into parallel arrays for a progress chart, and checks the agile license. Its
 * managers, styles and license code are injected by Spring.
 */
package com.oblavel.codebeamer.manager.support;

import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.VersionComparatorByDate;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AgileSupport {
	@Autowired
	TrackerManager trackerManager;

	@Autowired
	TrackerItemManager trackerItemManager;

	@Autowired
	private IssueStatusStyles issueStatusStyles;

	@Autowired
	private LicenseCode licenseCode;

	public TrackerDto findStoryTracker(UserDto user, Integer projId) {
		return trackerManager.findDefaultTrackerOfType(user, projId, TrackerTypeDto.USERSTORY);
	}

	/**
	 * The TreeSet sorts the choice options by NamedDto's natural order, and options that compare
	 * equal collapse into one.
	 */
	public Set<NamedDto> getStatusOptionsByTracker(UserDto user, TrackerDto storyTracker) {
		// 7: status field
		Set<NamedDto> statusOptions = new TreeSet<NamedDto>(
				TrackerItemFieldHandler.getInstance(user).getFieldChoiceOptions(storyTracker, Integer.valueOf(7)).values());
		return statusOptions;
	}

	public TrackerItemDto findFirstRelease(UserDto user, Integer projId) {
		List<TrackerDto> releaseTrackers = trackerManager.findByProjectAndTypes(user, projId, Collections.singleton(TrackerTypeDto.RELEASE));

		return findFirstRelease(user, releaseTrackers);
	}

	/**
	 * Uses the trackers related to the given tracker instead of every release tracker in the
	 * project.
	 */
	public TrackerItemDto findFirstReleaseForTracker(UserDto user, TrackerDto trackerDto) {
		List<TrackerDto> releaseTrackers = this.trackerManager.findDefaultRelatedTrackersForATracker(user, trackerDto,
				31, trackerDto.getType(), TrackerTypeDto.RELEASE);

		return findFirstRelease(user, releaseTrackers);
	}

	/**
	 * Returns null when there are no release trackers or none of their items is open. Otherwise it
	 * sorts the open items in place with VersionComparatorByDate and takes the first.
	 */
	private TrackerItemDto findFirstRelease(UserDto user, List<TrackerDto> releaseTrackers) {
		TrackerItemDto firstRelease = null;
		if (CollectionUtils.isNotEmpty(releaseTrackers)) {
			List<TrackerItemDto> unreleasedReleases = trackerItemManager.findByTracker(user, releaseTrackers, TrackerItemDao.ONLY_OPEN);
			if (CollectionUtils.isNotEmpty(unreleasedReleases)) {
				Collections.sort(unreleasedReleases, new VersionComparatorByDate());
				firstRelease = unreleasedReleases.get(0);
			}
		}

		return firstRelease;
	}

	/**
	 * Cuts the time of day off in the default time zone, so 14:35 on a day becomes 00:00 of that
	 * same day.
	 */
	public static Date getDayByDate(Date date) {
		return DateUtils.truncate(date, Calendar.DATE);
	}

	/**
	 * Each array is indexed in the multimap's key iteration order, so titles[i], counts[i],
	 * percentages[i], colours and classes[i] all describe the same column.
	 */
	public Map<String, Object> buildStoryProgressModel(final List<TrackerItemDto> stories, final Multimap<NamedDto, TrackerItemDto> issuesByColumn) {
		int columns = issuesByColumn.keySet().size();
		Map<NamedDto, Integer> percentages = computePercentages(stories, issuesByColumn);

		String[] titles = new String[columns];
		Integer[] counts = new Integer[columns];
		Integer[] percents = new Integer[columns];
		String[] bgcolors = new String[columns];
		String[] fontcolors = new String[columns];
		String[] classes = new String[columns];

		int index = 0;
		for (NamedDto column : issuesByColumn.keySet()) {
			titles[index] = column.getName();
			counts[index] = issuesByColumn.get(column).size();
			percents[index] = percentages.get(column);

			IssueStatusStyles.Style style = issueStatusStyles.getStyle(column, true);
			bgcolors[index] = style.backgroundColor;
			fontcolors[index] = style.color;
			// Builds the CSS class from the column id, so a column with id 3 gets "status3".
			classes[index] = "status" + column.getId();

			index++;
		}

		Map<String, Object> model = new HashMap<String, Object>();
		model.put("titles", titles);
		model.put("counts", counts);
		model.put("percentages", percents);
		model.put("bgcolors", bgcolors);
		model.put("fontcolors", fontcolors);
		model.put("classes", classes);
		return model;
	}

	/**
	 * The divisor is the size of the stories list, not the number of entries in the multimap.
	 */
	private static Map<NamedDto, Integer> computePercentages(final List<TrackerItemDto> stories, final Multimap<NamedDto, TrackerItemDto> storiesByStatus) {
		int total = stories.size();
		Map<NamedDto, Integer> result = new HashMap<NamedDto, Integer>();

		for (Map.Entry<NamedDto, Collection<TrackerItemDto>> entry : storiesByStatus.asMap().entrySet()) {
			// The 100.0 makes the division floating point, and the cast truncates: 2 of 7 stories
			// gives 28.57, which becomes 28, so the columns can add up to less than 100.
			double p = 100.0 * entry.getValue().size() / total;
			result.put(entry.getKey(), (int) p);
		}

		return result;
	}

	/**
	 * Checks the license for the feature named "Agile".
	 */
	public boolean hasAgileLicense() {
		return licenseCode.isEnabled("Agile");
	}
}
