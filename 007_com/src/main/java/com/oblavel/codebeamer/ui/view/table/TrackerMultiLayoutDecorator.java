/*
 * Resolves fields through a multi-tracker layout before the inherited lookup. When the layout
 * field is a MultiTrackerFieldDto, getField swaps in the id of the field that belongs to the
 * current row's item.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.ui.view.table.renderer.DtoFieldRenderers;

public class TrackerMultiLayoutDecorator extends CombinedTrackerAndNameLayoutDecorator {

	private TrackerLayoutDto multiLayout;

	public TrackerMultiLayoutDecorator(TrackerLayoutDto multiLayout,
			DtoFieldRenderers trackerItemFieldRenderers) {
		super(trackerItemFieldRenderers);
		this.multiLayout = multiLayout;
	}

	@Override
	public void finish() {
		// The layout reference is dropped before the superclass cleanup, so later getField calls
		// use the given id unchanged.
		multiLayout = null;
		super.finish();
	}

	@Override
	public TrackerLayoutLabelDto getField(Integer fieldId) {
		if (multiLayout != null) {
			TrackerLayoutLabelDto field = multiLayout.getField(fieldId);
			if (field instanceof MultiTrackerFieldDto) {
				field = ((MultiTrackerFieldDto)field).getTrackerField(getItem());
				if (field != null) {
					// When no tracker-specific field is found, the original id is kept.
					fieldId = field.getId();
				}
			}
		}
		return super.getField(fieldId);
	}
}
