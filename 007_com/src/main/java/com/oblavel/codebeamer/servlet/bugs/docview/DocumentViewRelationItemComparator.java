package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.controller.support.relations.RelationItem;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Comparator;

/**
 * Specific relation item comparator of Document View.
 * 
 * Relation items are compared by "Tracker" attribute, than name; if target entity is null, then the
 * URL is used in comparing.
 */
public class DocumentViewRelationItemComparator implements Comparator<RelationItem> {

	private final TrackerTypeAndNameDtoComparator dtoComparator;

	/**
	 * @param dtoComparator
	 *            comparator used when both targets are present
	 */
	public DocumentViewRelationItemComparator(TrackerTypeAndNameDtoComparator dtoComparator) {
		this.dtoComparator = dtoComparator;
	}

	@Override
	public int compare(RelationItem object1, RelationItem object2) {
		BaseDto item1 = object1.getTarget();
		BaseDto item2 = object2.getTarget();

		if (item1 != null && item2 != null) {
			return dtoComparator.compare(item1, item2);
		} else if (item1 == null && item2 == null) {
			// Assumes both URLs are non-null when neither item has a target.
			return object1.getUrl().compareTo(object2.getUrl());
		} else {
			return item1 == null ? 1 : -1;
		}
	}
}
