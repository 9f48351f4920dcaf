package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * Holds the item statistics of a tracker, plus per-tracker counters and hour sums; the boxed fields
 * may be null when not computed, and callers must check before unboxing.
 */
public class TrackerStatsDto extends TrackerItemFullStatsDto implements Cloneable, BaseDto {

	private TrackerDto tracker;

	private Integer openTasks;

	private Integer openBugs;

	private Integer closedTasks;

	private Integer closedBugs;

	private Boolean subscribedByUser;

	private Integer subscribers;
	
	private Double overTimeHours;

	private Double spentHours;

	private Double estimatedHours;

	public TrackerStatsDto() {
	}

	/**
	 * The statistics (may be null) of the tracker; the id is the id of the statistics, else of the tracker.
	 */
	public TrackerStatsDto(TrackerDto tracker, TrackerItemFullStatsDto stats) {
		super(stats);
		this.tracker = tracker;
		if (getId() == null && tracker != null) {
			setId(tracker.getId());
		}
	}

	@Override
	public Object clone() {
		return super.clone();
	}

	/**
	 * The sum of all plannedHours of all the items which are overtime at the moment
	 */
	public Double getOverTimeHours() {
		return overTimeHours;
	}

	public void setOverTimeHours(Double overTimeHours) {
		this.overTimeHours = overTimeHours;
	}

	/**
	 * The sum of all spentHours of all the items.
	 */
	public Double getSpentHours() {
		return spentHours;
	}

	public void setSpentHours(Double spentHours) {
		this.spentHours = spentHours;
	}

	/**
	 * The sum of all estimatedHours of all the items.
	 */
	public Double getEstimatedHours() {
		return estimatedHours;
	}

	public void setEstimatedHours(Double estimatedHours) {
		this.estimatedHours = estimatedHours;
	}

	public TrackerDto getTracker() {
		return tracker;
	}

	public void setTracker(TrackerDto tracker) {
		this.tracker = tracker;
	}

	public Integer getOpenTasks() {
		return openTasks;
	}

	public void setOpenTasks(Integer openTasks) {
		this.openTasks = openTasks;
	}

	public Integer getOpenBugs() {
		return openBugs;
	}

	public void setOpenBugs(Integer openBugs) {
		this.openBugs = openBugs;
	}

	public Integer getClosedTasks() {
		return closedTasks;
	}

	public void setClosedTasks(Integer closedTasks) {
		this.closedTasks = closedTasks;
	}

	public Integer getClosedBugs() {
		return closedBugs;
	}

	public void setClosedBugs(Integer closedBugs) {
		this.closedBugs = closedBugs;
	}

	public Boolean getSubscribedByUser() {
		return subscribedByUser;
	}

	public boolean isSubscribedByUser() {
		return subscribedByUser != null && subscribedByUser.booleanValue();
	}

	public void setSubscribedByUser(Boolean subscribedByUser) {
		this.subscribedByUser = subscribedByUser;
	}

	public Integer getSubscribers() {
		return subscribers;
	}

	public void setSubscribers(Integer subscribers) {
		this.subscribers = subscribers;
	}

	@Override
	public String toString() {
		// Relies on TrackerDto.toString; with no tracker set this yields "null stats".
		return tracker + " stats";
	}
}
