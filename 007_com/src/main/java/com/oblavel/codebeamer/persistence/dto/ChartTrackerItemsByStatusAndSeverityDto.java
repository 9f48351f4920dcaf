package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.Map;

/**
 * The number of tracker items with a severity (its offset gives the order): in total and per status id.
 */
public class ChartTrackerItemsByStatusAndSeverityDto implements BaseDto {

	private TrackerChoiceOptionDto severity;
	/**
	 * Position of the severity among the options; rows are put in order by it.
	 */
	private Long offset;
	private Long total;
	/**
	 * Keyed by status id, separately from total; null until set.
	 */
	private Map<Integer, Long> statusCounts;

	public ChartTrackerItemsByStatusAndSeverityDto() {
	}

	public TrackerChoiceOptionDto getSeverity() {
		return severity;
	}

	public void setSeverity(TrackerChoiceOptionDto severity) {
		this.severity = severity;
	}

	public Long getOffset() {
		return offset;
	}

	public void setOffset(Long offset) {
		this.offset = offset;
	}

	public Long getTotal() {
		return total;
	}

	public void setTotal(Long total) {
		this.total = total;
	}

	public Map<Integer, Long> getStatusCounts() {
		return statusCounts;
	}

	public void setStatusCounts(Map<Integer, Long> statusCounts) {
		this.statusCounts = statusCounts;
	}
}
