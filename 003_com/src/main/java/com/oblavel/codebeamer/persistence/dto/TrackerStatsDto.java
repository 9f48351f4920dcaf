package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * Holds per-tracker counters and hour sums; all fields are boxed, so any of them may be null when
 * not computed, and callers must check before unboxing.
 */
public class TrackerStatsDto implements Cloneable, BaseDto {

	private TrackerDto tracker;

	private Integer openItems;

	private Integer openTasks;

	private Integer openBugs;

	private Integer allItems;

	private Integer closedTasks;

	private Integer closedBugs;

	private Integer submittedByUser;

	private Integer assignedToUser;

	private Boolean subscribedByUser;

	private Integer subscribers;
	
	private Date modifiedAt;

	private Integer delayedItems;

	private Integer overDueItems;

	private Integer plannedItems;

	private Double overTimeHours;

	private Integer overTimeItems;

	private Double spentHours;

	private Double estimatedHours;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot normally happen since the class implements Cloneable; returning this means a
			// caller would then share the very same instance rather than a copy.
			return this;
		}
	}

	/**
	 * @return Returns the delayedItems.
	 */
	public Integer getDelayedItems() {
		return delayedItems;
	}

	/**
	 * @param delayedItems The delayedItems to set.
	 */
	public void setDelayedItems(Integer delayedItems) {
		this.delayedItems = delayedItems;
	}

	public Integer getOverDueItems() {
		return overDueItems;
	}

	/**
	 * The property is named overDueItems (capital D), so bean-style lookups must use
	 * "overDueItems", not the parameter's spelling.
	 */
	public void setOverDueItems(Integer overdueItems) {
		this.overDueItems = overdueItems;
	}

	/**
	 * @return Returns the plannedItems.
	 */
	public Integer getPlannedItems() {
		return plannedItems;
	}

	/**
	 * @param plannedItems The plannedItems to set.
	 */
	public void setPlannedItems(Integer plannedItems) {
		this.plannedItems = plannedItems;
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
	 * The number of items which are in overtime at the moment.
	 */
	public Integer getOverTimeItems() {
		return overTimeItems;
	}

	public void setOverTimeItems(Integer overTimeItems) {
		this.overTimeItems = overTimeItems;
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

	public Integer getOpenItems() {
		return openItems;
	}

	public void setOpenItems(Integer openItems) {
		this.openItems = openItems;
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

	public Integer getAllItems() {
		return allItems;
	}

	public void setAllItems(Integer allItems) {
		this.allItems = allItems;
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

	public Integer getSubmittedByUser() {
		return submittedByUser;
	}

	public void setSubmittedByUser(Integer submittedByUser) {
		this.submittedByUser = submittedByUser;
	}

	public Integer getAssignedToUser() {
		return assignedToUser;
	}

	public void setAssignedToUser(Integer assignedToUser) {
		this.assignedToUser = assignedToUser;
	}

	public Boolean getSubscribedByUser() {
		return subscribedByUser;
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

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	@Override
	public String toString() {
		// Relies on TrackerDto.toString; with no tracker set this yields "null stats".
		return tracker + " stats";
	}
}
