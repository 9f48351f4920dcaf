/*
 * Sorts versions so that each parent comes before its children. Versions that are not ancestors of
 * each other are compared along their ancestor paths with VersionComparatorByDate, unless another
 * comparator is given.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Comparator;

public class VersionComparatorByTreeHierarhyAndDate extends TreeLikeItemsComparatorDecorator<TrackerItemDto> {

	public VersionComparatorByTreeHierarhyAndDate() {
		super(new VersionComparatorByDate());
	}

	public VersionComparatorByTreeHierarhyAndDate(final Comparator<TrackerItemDto> delegate) {
		super(delegate);
	}

	@Override
	public TrackerItemDto getParent(final TrackerItemDto item) {
		return item.getParentItem();
	}

}
