/*
 * Collects the tracker items that a list of items points to through outgoing references, keeps
 * only targets of the given tracker type, and loads them for the user in one DAO call. Ids go into
 * a set, so a target referenced by several input items is fetched once.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manager for references
 */
@Service
public class ReferenceManager {
	private final TrackerItemDao trackerItemDao;
	@Autowired
	public ReferenceManager(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	/**
	 * Gets the referenced TrackerItems for the given set of TrackerItems, where the referenced TrackerItems
	 * are from the provided TrackerType.
	 * @param user
	 * @param trackerItems
	 * @param trackerTypeDto
	 */
	public List<TrackerItemDto> getReferencedTrackerItemsForTrackerItems(UserDto user, List<TrackerItemDto> trackerItems, TrackerTypeDto trackerTypeDto) {
		Set<Integer> ids = new HashSet<>();
		for (TrackerItemDto trackerItemDto : trackerItems) {
			// A fresh collector per item keeps each item's references apart, and an item whose
			// reference list is null is skipped.
			TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
			collector.add(trackerItemDto);
			List<EntityReferenceDto<TrackerItemDto, ?>> outgoingReferences = collector.getReferences();
			if (outgoingReferences != null) {
				for (EntityReferenceDto<TrackerItemDto, ?> reference : outgoingReferences) {
					Object to = reference.getTo().getDto();
					// Targets that are not tracker items, or that fail the isA check against the
					// requested type, are dropped.
					if ((to instanceof TrackerItemDto) && (((TrackerItemDto)to).isA(trackerTypeDto))) {
						ids.add(((TrackerItemDto)to).getId());
					}
				}
			}
		}

		return trackerItemDao.findById(user, ids);
	}
}
