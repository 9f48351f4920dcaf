package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders releases by tree position through getParent, falling back to the delegate comparator.
 */
public class ReleaseComparatorByTreeHierarhyAndDate extends TreeLikeItemsComparatorDecorator<TrackerItemDto> {

	private final Map<Integer, TrackerItemDto> allReleases;

	/** Constructor specifying the delegate comparator and the allReleases, which is a Map of all internal nodes by id. */
	public ReleaseComparatorByTreeHierarhyAndDate(Comparator<TrackerItemDto> delegate, Map<Integer, TrackerItemDto> allReleases) {
		super(delegate);

		this.allReleases = allReleases;
	}

	/** {@inheritDoc} */
	@Override
	public TrackerItemDto getParent(TrackerItemDto trackerItem) {
		// The parent is resolved through allReleases so that a canonical node is used. A parent
		// missing from that map is treated as having no parent. An item without a parent returns
		// null.
		return trackerItem.getParentItem() != null ?
				allReleases.get(trackerItem.getParentItem().getId()) : trackerItem.getParentItem();
	}
}
