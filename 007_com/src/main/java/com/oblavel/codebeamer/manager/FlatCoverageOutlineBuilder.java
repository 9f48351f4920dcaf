/*
 * Groups the given tracker items by their tracker and builds, for each of those trackers, a flat
 * Directory outline with one DirectoryDto per item. getOutlines indexes the issue list once, then
 * hands each tracker's items to buildOutline, so only trackers owning at least one issue appear in
 * the result.
 */
package com.oblavel.codebeamer.manager;

import com.google.common.base.Function;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Directory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FlatCoverageOutlineBuilder implements CoverageOutlineBuilder {

	private List<TrackerItemDto> issues;

	public FlatCoverageOutlineBuilder(List<TrackerItemDto> issues) {
		this.issues = issues;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.manager.CoverageOutlineBuilder#getOutlines(java.util.Collection)
	 */
	@Override
	public Map<TrackerDto, Directory> getOutlines(Collection<TrackerDto> trackers) {
		// Guava's Multimaps.index keeps items in list order within each tracker and throws if any
		// item yields a null tracker.
		Multimap<TrackerDto, TrackerItemDto> grouped = Multimaps.index(issues, new Function<TrackerItemDto, TrackerDto>() {

			@Override
			public TrackerDto apply(TrackerItemDto item) {
				return item.getTracker();
			}});
		// TreeMap sorts trackers by their natural ordering, so TrackerDto must be Comparable.
		Map<TrackerDto, Directory> result = new TreeMap<>();
		for (TrackerDto tracker : grouped.keySet()) {
			Collection<TrackerItemDto> items = grouped.get(tracker);
			Directory outline = buildOutline(tracker, items);
			result.put(tracker, outline);
		}
		return result;
	}

	/**
	 * Every item becomes its own entry, with no nesting, in the order the items arrive.
	 */
	private Directory buildOutline(TrackerDto tracker, Collection<TrackerItemDto> items) {
		List<DirectoryDto> dirs = new ArrayList<>();
		for (TrackerItemDto item : items) {
			DirectoryDto dir = new DirectoryDto(item);
			dirs.add(dir);
		}
		return new Directory(tracker, dirs);
	}
	
}
