package com.oblavel.codebeamer.wiki.plugins.currentvelocity;

import java.util.Date;

import org.apache.commons.lang3.Validate;

/**
 * Immutable holder for one velocity snapshot: counts open at the last data point plus totals
 * resolved and created during the current period.
 */
public class CurrentVelocityData {

	/**
	 * Format for Validate messages; the %s receives the parameter name, such as "lastDate".
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private final Date lastDate;
	private final Integer openItems;
	private final Integer openStoryPoints;
	private final Long resolvedItems;
	private final Long newItems;
	private final Long resolvedStoryPoints;
	private final Long newStoryPoints;

	/**
	 * CurrentVelocityData constructor.
	 *
	 * @param lastDate
	 *            the date of the last data point
	 * @param openItems
	 *            the number of open items at last data point
	 * @param openStoryPoints
	 *            the number of open story points at last data point
	 * @param resolvedItems
	 *            the number of resolved items for current period
	 * @param newItems
	 *            the number of new items for the current period
	 * @param resolvedStoryPoints
	 *            the number of resolved story points for the current period
	 * @param newStoryPoints
	 *            the number of new story points for the current period
	 */
	public CurrentVelocityData(final Date lastDate, final Integer openItems,
	                           final Integer openStoryPoints, final Long resolvedItems,
	                           final Long newItems, final Long resolvedStoryPoints,
	                           final Long newStoryPoints) {
		super();
		// Only lastDate is checked; every count may be null, so callers must handle null from the
		// getters.
		Validate.notNull(lastDate, NULL_MESSAGE_FORMAT, "lastDate");
		// The Date is stored as given, so a caller that mutates its instance after construction
		// changes this value too.
		this.lastDate = lastDate;
		this.openItems = openItems;
		this.openStoryPoints = openStoryPoints;
		this.resolvedItems = resolvedItems;
		this.newItems = newItems;
		this.resolvedStoryPoints = resolvedStoryPoints;
		this.newStoryPoints = newStoryPoints;
	}

	public Date getLastDate() {
		return lastDate;
	}

	public Integer getOpenItems() {
		return openItems;
	}

	public Integer getOpenStoryPoints() {
		return openStoryPoints;
	}

	public Long getResolvedItems() {
		return resolvedItems;
	}

	public Long getNewItems() {
		return newItems;
	}

	public Long getResolvedStoryPoints() {
		return resolvedStoryPoints;
	}

	public Long getNewStoryPoints() {
		return newStoryPoints;
	}
}
