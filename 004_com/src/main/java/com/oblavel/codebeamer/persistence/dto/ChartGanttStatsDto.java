/*
 * Holds three boxed Long counts for a Gantt chart summary: overdue, overtime and planned. Each is
 * null until set, and none is derived from the others.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class ChartGanttStatsDto implements BaseDto {

	/**
	 * Null means not set rather than zero; a caller that unboxes this value must check for null
	 * first.
	 */
	private Long overdueCount;

	private Long overtimeCount;

	private Long plannedCount;

	public Long getOverdueCount() {
		return overdueCount;
	}

	public void setOverdueCount(Long overdueCount) {
		this.overdueCount = overdueCount;
	}

	public Long getOvertimeCount() {
		return overtimeCount;
	}

	public void setOvertimeCount(Long overtimeCount) {
		this.overtimeCount = overtimeCount;
	}

	public Long getPlannedCount() {
		return plannedCount;
	}

	public void setPlannedCount(Long plannedCount) {
		this.plannedCount = plannedCount;
	}
}
