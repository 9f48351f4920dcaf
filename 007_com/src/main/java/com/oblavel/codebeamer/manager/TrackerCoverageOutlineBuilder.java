/*
 * Maps each given tracker to its outline directory, loaded from TrackerItemDao with one call per
 * tracker. The result is a TreeMap, so entries are ordered by TrackerDto's natural ordering;
 * trackers that compare as equal share one entry, and the later one wins.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.util.Directory;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class TrackerCoverageOutlineBuilder implements CoverageOutlineBuilder {
	private TrackerItemDao trackerItemDao;

	public TrackerCoverageOutlineBuilder(final TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	@Override
	public Map<TrackerDto, Directory> getOutlines(final Collection<TrackerDto> trackers) {
		final Map<TrackerDto, Directory> trackerOutlines = new TreeMap<>();

		for (final TrackerDto tracker : trackers) {
			final Directory trackerOutline = trackerItemDao.getTrackerOutline(tracker.getId());
			trackerOutlines.put(tracker, trackerOutline);
		}

		return trackerOutlines;
	}

}
