package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Cache Tracker Layouts.
 */
public interface TrackerLayoutCache {

	/**
	 * Delete the cached {@link BasicLayoutDto} under the tracker ID from the cache
	 * @param trackerId
	 */
	void delete(Integer trackerId);

	/**
	 * Delete the cached {@link BasicLayoutDto} objects under the tracker IDs from the cache
	 * @param trackerIds
	 */
	void delete(Collection<Integer> trackerIds);

	/**
	 * Evict and delete the contents of the underlying cache
	 */
	void clearCache();

	/**
	 * Gets the {@link BasicLayoutDto} of the latest version of a tracker
	 * @param trackerId
	 * @return
	 */
	BasicLayoutDto getBasicLayout(Integer trackerId);

	/**
	 * Get all {@link BasicLayoutDto}s of latest versions for trackers
	 * @param trackerIds
	 * @return
	 */
	Map<Integer, BasicLayoutDto> getBasicLayouts(Collection<Integer> trackerIds);

	/**
	 * Get {@link BasicLayoutDto} from a specific point in time
	 * @param trackerId
	 * @param date
	 * @return
	 */
	BasicLayoutDto getBasicLayoutAt(Integer trackerId, Date date);

	/**
	 * Get {@link BasicLayoutDto} based on a baseline
	 * @param trackerId
	 * @param baseline
	 * @return
	 */
	BasicLayoutDto getBasicLayoutInBaseline(Integer trackerId, Baseline baseline);

	/**
	 * Get {@link BasicLayoutDto} based on an artifact revision
	 */
	BasicLayoutDto getBasicLayout(ArtifactRevision<TrackerDto> revision);

}
