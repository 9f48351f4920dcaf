/*
 * Plain mutable holder that ties an item id, a tracker type id and a field id to the
 * TrackerItemStatsDto computed for them. It has no logic beyond getters and setters, and every
 * field stays null until it is set.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * Object of this DTO encapsulates the _stats_ for a certain field in a certain tracker.
 * 
 */
public class TrackerItemFieldTypeStatsDto implements BaseDto {

	private Integer itemId;

	private Integer trackerTypeId;

	private Integer fieldId;

	private TrackerItemStatsDto stats;

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public Integer getTrackerTypeId() {
		return trackerTypeId;
	}

	public void setTrackerTypeId(Integer trackerTypeId) {
		this.trackerTypeId = trackerTypeId;
	}

	public Integer getFieldId() {
		return fieldId;
	}

	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	public TrackerItemStatsDto getStats() {
		return stats;
	}

	public void setStats(TrackerItemStatsDto stats) {
		this.stats = stats;
	}
}
