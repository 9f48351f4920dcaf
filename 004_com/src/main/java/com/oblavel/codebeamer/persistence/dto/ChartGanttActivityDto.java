/*
 * Carries one activity bar of a Gantt chart: the linked TrackerItemDto, a start and end Date, and
 * spent, estimated and percentage values held as boxed Doubles. It only stores and returns what
 * its setters receive. Nothing checks that the end date follows the start or that the percentage
 * lies in any range.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

public class ChartGanttActivityDto implements BaseDto {

	/**
	 * Held by reference; the TrackerItemDto given to the setter is the same object the getter
	 * returns.
	 */
	private TrackerItemDto trackerItem;

	private Date startDate;

	private Date endDate;

	private Double spentHours;

	private Double estimatedHours;

	/**
	 * Kept as given rather than derived from spentHours and estimatedHours, so the values can
	 * disagree unless the caller keeps them in step.
	 */
	private Double percentage;

	public TrackerItemDto getTrackerItem() {
		return trackerItem;
	}

	public void setTrackerItem(TrackerItemDto trackerItem) {
		this.trackerItem = trackerItem;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Double getSpentHours() {
		return spentHours;
	}

	public void setSpentHours(Double spentHours) {
		this.spentHours = spentHours;
	}

	public Double getEstimatedHours() {
		return estimatedHours;
	}

	public void setEstimatedHours(Double estimatedHours) {
		this.estimatedHours = estimatedHours;
	}

	public Double getPercentage() {
		return percentage;
	}

	public void setPercentage(Double percentage) {
		this.percentage = percentage;
	}

}
