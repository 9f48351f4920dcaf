package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A row of the summary trend of trackers (the "trackerSummaryTrend" query).
 */
public class ChartTrackerSummaryDto implements BaseDto {

	/**
	 * No state of its own; only the type tells these rows apart.
	 */
	public ChartTrackerSummaryDto() {
	}
}
