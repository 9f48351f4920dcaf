/*
 * Extends tracker item statistics with a version's planned, actual and end-of-life dates, and
 * derives the days remaining until the planned release.
 */
package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class VersionStatsDto extends TrackerItemStatsDto {

	private Date plannedReleaseDate;

	private Date actualReleaseDate;

	private Date endOfLifeDate;

	public VersionStatsDto(Date plannedReleaseDate, Date actualReleaseDate, Date endOfLifeDate, TrackerItemStatsDto itemStats) {
		super(itemStats);
		this.plannedReleaseDate = plannedReleaseDate;
		this.actualReleaseDate = actualReleaseDate;
		this.endOfLifeDate = endOfLifeDate;
	}

	public Date getPlannedReleaseDate() {
		return plannedReleaseDate;
	}

	public Date getActualReleaseDate() {
		return actualReleaseDate;
	}

	public Date getEndOfLifeDate() {
		return endOfLifeDate;
	}

	public int getDaysLeft() {
		// Counts whole days from now to the planned date, then adds one: 36 hours ahead gives
		// 1+1=2, two days past gives -2+1=-1.
		return 1 + Days.daysBetween(new DateTime(), new DateTime(plannedReleaseDate)).getDays();
	}

	@Deprecated
	public TrackerItemStatsDto getItemStats() {
		return this; // this DTO itself holds the item stats
	}

	@Deprecated
	public int getOpenTrackerItems() {
		return getOpenItems();
	}

}
