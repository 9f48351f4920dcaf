/*
 * Answers where a tracker item sits in an exported hierarchy by keeping a map from item to release
 * id. The constructor inverts the given release-id-to-item map and then lets an optional
 * ParagraphReNumbering rewrite that inverted map in place, before any lookups happen. A level is
 * derived from the release string by counting dots.
 */
package com.oblavel.codebeamer.controller.importexport.issue;

import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand.ParagraphReNumbering;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ExportHierarchyProvider implements IExportHierarchyProvider {

	private Map<TrackerItemDto, ReleaseId> itemsToReleaseIds;

	/**
	 * A null releaseIdToWorkItems throws NullPointerException in the inversion, because entrySet
	 * is called on it.
	 */
	public ExportHierarchyProvider(Map<ReleaseId, TrackerItemDto> releaseIdToWorkItems, ParagraphReNumbering paragraphReNumbering) {
		init(createWorkItemsToReleaseIdMap(releaseIdToWorkItems), paragraphReNumbering);
	}

	private void init(Map<TrackerItemDto, ReleaseId> _itemsToReleaseIds, ParagraphReNumbering paragraphReNumbering) {
		itemsToReleaseIds = _itemsToReleaseIds;

		if (itemsToReleaseIds != null && paragraphReNumbering != null) {
			// Renumbering acts on the inverted map after it is assigned, so later lookups see the
			// renumbered ids.
			paragraphReNumbering.renumber(itemsToReleaseIds);
		}
	}

	public Map<TrackerItemDto, ReleaseId> getItemsToReleaseIds() {
		return itemsToReleaseIds;
	}

	/**
	 * The LinkedHashMap keeps the source map's iteration order; if two release ids map to equal
	 * items, the later entry's id overwrites the earlier one.
	 */
	static Map<TrackerItemDto, ReleaseId> createWorkItemsToReleaseIdMap(Map<ReleaseId, TrackerItemDto> releaseIdToWorkItems) {
		Map<TrackerItemDto, ReleaseId> reqToReleaseId = new LinkedHashMap<>();
		for (Map.Entry<ReleaseId, TrackerItemDto> entry : releaseIdToWorkItems.entrySet()) {
			reqToReleaseId.put(entry.getValue(), entry.getKey());
		}

		return reqToReleaseId;
	}

	public ReleaseId getReleaseId(TrackerItemDto entity) {
		if (itemsToReleaseIds == null) {
			return null;
		}
		return itemsToReleaseIds.get(entity);
	}

	/**
	 * Same lookup as getReleaseId, with a null result when the item is unknown.
	 */
	public ReleaseId getPath(TrackerItemDto entity) {
		return getReleaseId(entity);
	}

	@Override
	public Integer getLevel(TrackerItemDto entity) {

		if (entity == null) {
			return null;
		}
		final ReleaseId _releaseId = getReleaseId(entity);
		if (_releaseId != null && _releaseId.getRelease() != null) {
			// the level is the number of dots in the release path
			final int level = StringUtils.countMatches(_releaseId.getRelease(), ".");
			// For example a release of "1.2.3" has two dots and gives level 2, while "4" gives
			// level 0; an unknown item or a null release gives null.
			return level;
		}

		return null;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
