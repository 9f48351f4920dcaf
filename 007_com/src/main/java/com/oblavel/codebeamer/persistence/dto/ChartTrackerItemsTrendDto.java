package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * The number of tracker items created and resolved on a day. As a row of an item (taskId), resolved
 * holds the item's flags at that date, or -1 for its creation.
 */
public class ChartTrackerItemsTrendDto implements BaseDto {

	private Integer taskId;
	private Date date;
	private int created;
	/**
	 * On a per-item row this holds the item's flags rather than a count, and -1 marks its creation
	 * row.
	 */
	private int resolved;

	public ChartTrackerItemsTrendDto() {
	}

	public ChartTrackerItemsTrendDto(Date date) {
		this.date = date;
	}

	/**
	 * Used for per-day rows; taskId stays null.
	 */
	public ChartTrackerItemsTrendDto(Date date, int created, int resolved) {
		this.date = date;
		this.created = created;
		this.resolved = resolved;
	}

	public Integer getTaskId() {
		return taskId;
	}

	public void setTaskId(Integer taskId) {
		this.taskId = taskId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getCreated() {
		return created;
	}

	public void setCreated(int created) {
		this.created = created;
	}

	public int getResolved() {
		return resolved;
	}

	public void setResolved(int resolved) {
		this.resolved = resolved;
	}

	@Override
	public String toString() {
		// Leaves out taskId, so per-item rows of the same day print alike.
		return date + ": created=" + created + ", resolved=" + resolved;
	}
}
