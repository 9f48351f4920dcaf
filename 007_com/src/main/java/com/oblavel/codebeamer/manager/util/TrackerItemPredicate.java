/*
 * Filters tracker items on up to three optional conditions that must all hold: a tracker predicate
 * on the item's tracker, the view's own evaluation, and a flags option picked by status id. A null
 * condition is skipped, and a null item never passes.
 */
package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;

public class TrackerItemPredicate implements FilterPredicate<TrackerItemDto> {

	private TrackerPredicate tracker;

	private TrackerViewDto view;

	private TrackerItemFlagsOption flags;

	public TrackerItemPredicate(TrackerPredicate tracker, TrackerViewDto view, int status) {
		super();
		this.tracker = tracker;
		this.view = view;
		// Flags come from the status only when there is no view; with a view, or with a status id
		// that has no entry, the option stored under id 0 is used.
		if (view != null || (flags = TrackerItemFlagsOption.FLAGS_BY_ID.get(status)) == null) {
			flags = TrackerItemFlagsOption.FLAGS_BY_ID.get(0);
		}
	}

	@Override
	public boolean evaluate(Object object) {
		return object instanceof TrackerItemDto && apply((TrackerItemDto)object);
	}

	@Override
	public boolean apply(TrackerItemDto item) {
		return item != null && (tracker == null || tracker.apply(item.getTracker())) &&
			(view == null || view.evaluate(item)) && (flags == null || flags.apply(item));
	}

}
