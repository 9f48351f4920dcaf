package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;

import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 *	The collection of data needed to calculate the ideal line.
 */
public class IdealLineCalculationContext {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final TrackerItemDto release;

	private final List<Number[]> remainingValues;

	private final WorkTimeCalendar workTimeCalendar;

	/**
	 * 	Constructor.
	 *
	 * 	@param release 					the Release tracker item
	 * 	@param remainingValues 			the list of remaining values
	 */
	public IdealLineCalculationContext(final TrackerItemDto release, final List<Number[]> remainingValues) {
		Validate.notNull(release, NULL_MESSAGE_FORMAT, "release");
		this.release = release;
		// This constructor accepts a null remainingValues list; callers must check it before
		// reading index 0.
		this.remainingValues = remainingValues;
		// Without a calendar the calendar-aware calculator uses the default straight line.
		this.workTimeCalendar = null;
	}

	/**
	 * 	Constructor.
	 *
	 * 	@param release 					the Release tracker item
	 * 	@param remainingValues 			the list of remaining values
	 * 	@param workTimeCalendar			the {@link WorkTimeCalendar}
	 */
	public IdealLineCalculationContext(final TrackerItemDto release, final List<Number[]> remainingValues, final WorkTimeCalendar workTimeCalendar) {
		Validate.notNull(release, NULL_MESSAGE_FORMAT, "release");
		// Here remainingValues is required, unlike in the two-argument constructor.
		Validate.notNull(remainingValues, NULL_MESSAGE_FORMAT, "remainingValues");
		this.release = release;
		this.remainingValues = remainingValues;
		// A null calendar is allowed and leads to the default straight line.
		this.workTimeCalendar = workTimeCalendar;
	}


	/**
	 * 	@return the release object
	 */
	public TrackerItemDto getRelease() {
		return release;
	}

	/**
	 * 	@return the list of remaining values
	 */
	public List<Number[]> getRemainingValues() {
		return remainingValues;
	}

	/**
	 * 	@return the working time calendar
	 */
	public WorkTimeCalendar getWorkTimeCalendar() {
		return workTimeCalendar;
	}

}
