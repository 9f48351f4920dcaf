package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import javax.servlet.http.HttpServletRequest;

/**
 * Decorator for trackers which have the MultiTracker meta-tracker as their schema.
 * Use the schema for formatting the item properties but the (base) tracker item for the values.
 */
public class TrackerMultiLayoutDecorator extends TrackerSimpleLayoutDecorator {

	/**
	 * MultiTracker schema layout; cleared in finish() so the decorator does not keep it after the
	 * table is done.
	 */
	private TrackerLayoutDto multiLayout;

	public TrackerMultiLayoutDecorator(TrackerLayoutDto multiLayout) {
		this.multiLayout = multiLayout;
	}

	/**
	 * Construct a decorator.
	 *
	 * @param req HTTP request
	 */
	public TrackerMultiLayoutDecorator(final HttpServletRequest req) {
		super(req);
	}

	@Override
	public void finish() {
		multiLayout = null;
		super.finish();
	}

	@Override
	protected TrackerLayoutLabelDto getField(Integer fieldId) {
		TrackerLayoutLabelDto field;
		// Only MultiTracker fields are mapped to the field of the item's own tracker; other IDs
		// pass through unchanged.
		if (multiLayout != null && (field = multiLayout.getField(fieldId)) instanceof MultiTrackerFieldDto) {
			final TrackerItemDto item = getItem();
			if (item != null && item.getTracker() != null) {
				field = (TrackerLayoutLabelDto)((MultiTrackerFieldDto)field).getTrackerFields().get(item.getTracker().getId());
				// No matching field in the item's tracker: a null ID goes to the base lookup.
				fieldId = (field != null) ? field.getId() : null;
			}
		}
		final TrackerLayoutLabelDto baseField = super.getField(fieldId);
		return baseField;
	}
}
