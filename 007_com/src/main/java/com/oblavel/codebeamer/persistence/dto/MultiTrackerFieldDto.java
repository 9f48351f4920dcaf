package com.oblavel.codebeamer.persistence.dto;

import java.util.Map;

/**
 * A field that stands for the same field in several trackers: the field definition of each tracker
 * by tracker id.
 */
public class MultiTrackerFieldDto extends TrackerLayoutLabelDto {

	private Map<Integer, TrackerLayoutLabelDto> trackerFields;

	public MultiTrackerFieldDto(TrackerLayoutLabelDto field, Map<Integer, TrackerLayoutLabelDto> trackerFields) {
		super(field);
		this.trackerFields = trackerFields;
	}

	public Map<Integer, TrackerLayoutLabelDto> getTrackerFields() {
		return trackerFields;
	}

	/**
	 * @return the field of the tracker of the given item, or null
	 */
	public TrackerLayoutLabelDto getTrackerField(TrackerItemDto item) {
		// A null item, an item without a tracker, or a tracker without an id all give null instead
		// of an exception. A null map gives null as well.
		Integer trackerId = item != null && item.getTracker() != null ? item.getTracker().getId() : null;
		return trackerId != null && trackerFields != null ? trackerFields.get(trackerId) : null;
	}
}
