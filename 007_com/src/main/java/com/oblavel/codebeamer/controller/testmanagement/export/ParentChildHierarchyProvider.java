/*
 * Computes the depth of each tracker item within a fixed list of items, for use as an export
 * hierarchy level. The constructor builds a lookup map from the list once. getLevel looks each
 * item up in that map and climbs through its parents, counting one level per parent that is also
 * in the list.
 */
package com.oblavel.codebeamer.controller.testmanagement.export;

import com.oblavel.codebeamer.controller.importexport.issue.IExportHierarchyProvider;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ParentChildHierarchyProvider implements IExportHierarchyProvider {

	private static final Logger logger = Logger.getLogger(ParentChildHierarchyProvider.class);

	/**
	 * Built once in the constructor; items outside the given list get no level, and a parent
	 * outside it ends the climb.
	 */
	private Map<Integer, TrackerItemDto> itemsIndexedById;

	/**
	 * A null list is replaced by an empty one, so every later lookup simply misses and getLevel
	 * returns null.
	 */
	public ParentChildHierarchyProvider(List<TrackerItemDto> items) {
		if (items == null) {
			items = Collections.emptyList();
		}

		this.itemsIndexedById = PersistenceUtils.createLookupMap(items);
	}

	@Override
	public Integer getLevel(TrackerItemDto entity) {
		Integer level = null;

		if (entity != null) {
			// trying to figure out TrackerItem instance with the respective hierarchy information
			Integer id = entity.getId();
			TrackerItemDto trackerItemDto = itemsIndexedById.get(id);

			if (trackerItemDto != null) {
				// Only the parent's id is used, and the listed copy is fetched, because that copy
				// carries its own parent link for the next step up.
				TrackerItemDto parent = trackerItemDto.getParent() != null ? itemsIndexedById.get(trackerItemDto.getParent().getId()) : null;

				level = 0;
				if (parent != null) { // recursive inquiry with parent
					Integer parentLevel = getLevel(parent);
					if (parentLevel != null) {
						level = parentLevel + 1;
					}
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Level of " + entity + " is " + level);
		}

		return level;
	}
}
