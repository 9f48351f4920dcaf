package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A row of the item trend of trackers of a type (the "trackerTrends" query).
 */
public class ChartTrackerTrendDto implements BaseDto {

	/**
	 * No state of its own; only the type tells these rows apart.
	 */
	public ChartTrackerTrendDto() {
	}
}
