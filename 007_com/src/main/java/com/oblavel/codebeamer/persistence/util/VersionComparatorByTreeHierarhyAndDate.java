package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

/**
 * Keeps parent versions before their children and orders everything else by
 * VersionComparatorByDate.
 */
public class VersionComparatorByTreeHierarhyAndDate extends TreeLikeItemsComparatorDecorator<TrackerItemDto> {

	public VersionComparatorByTreeHierarhyAndDate() {
		super(new VersionComparatorByDate());
	}

	@Override
	public TrackerItemDto getParent(final TrackerItemDto item) {
		return item.getParentItem();
	}

}
