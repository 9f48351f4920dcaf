/*
 * Pairs a BasicLayoutDto lookup by tracker id with delete for one or several tracker ids and
 * clearCache.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;

import java.util.Collection;

public interface TrackerLayoutCache {
	
	void delete(Integer trackerId);

	void delete(Collection<Integer> trackerIds);

	void clearCache();

	BasicLayoutDto getBasicLayout(Integer trackerId);
	
}
