/*
 * Holds one point of a modifications-per-tracker-item trend: a Date and a boxed Long count. Both
 * are stored and returned exactly as set, and each stays null until its setter is called.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

public class ChartModificationsPerTrackerItemTrendDto implements BaseDto {

	private Date date;

	private Long modifications;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Long getModifications() {
		return modifications;
	}

	public void setModifications(Long modifications) {
		this.modifications = modifications;
	}

}
