/*
 * Indexes a collection of tracker items by position so that a page of items can be taken starting
 * at any given item.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocxTrackerItemHolder {
	/**
	 * Items that are equal map to the index of the last one added.
	 */
	Map<TrackerItemDto, Integer> entityIndexMap = new HashMap<>();
	List<TrackerItemDto> entities = new ArrayList<>();

	public DocxTrackerItemHolder(Collection<TrackerItemDto> entities) {
		int index = 0;
		for (TrackerItemDto entity : entities) {
			this.entityIndexMap.put(entity, index);
			this.entities.add(entity);
			index++;
		}
	}

	/**
	 * Returns a view of up to pageSize items starting at entity, or an empty list if entity is
	 * unknown; with five items, entity at index 3 and pageSize 3, it gives indexes 3 and 4.
	 */
	public List<TrackerItemDto> getNextPage(TrackerItemDto entity, int pageSize) {
		Integer index = entityIndexMap.get(entity);
		if (index != null) {
			return entities.subList(index, Math.min(index + pageSize, entities.size()));
		}
		return Collections.emptyList();
	}
}
