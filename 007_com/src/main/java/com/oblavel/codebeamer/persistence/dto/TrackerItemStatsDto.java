package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

/**
 * Statistics of a set of tracker items: item counts, story points and work times (milliseconds). The id, if set,
 * is the id of the entity (e.g. tracker or project) the statistics belong to.
 */
public class TrackerItemStatsDto extends IdentifiableDto implements BaseDto {

	/**
	 * Plain counters start at zero; the points and millis below stay null until a value is added,
	 * so null means "none recorded", not zero.
	 */
	private int allItems;
	private int openItems;
	private int overDueItems;
	private int overTimeItems;
	private int delayedItems;
	private int plannedItems;
	private Integer totalPoints;
	private Integer openPoints;
	private Long estimatedMillis;
	private Long spentMillis;
	private Long overTimeMillis;
	private Long remainingMillis;

	public TrackerItemStatsDto() {
	}

	/**
	 * A copy of the other statistics; null gives empty statistics.
	 */
	public TrackerItemStatsDto(TrackerItemStatsDto other) {
		add(other);
	}

	public int getAllItems() {
		return allItems;
	}

	public void setAllItems(int allItems) {
		this.allItems = allItems;
	}

	public void incrementAllItems() {
		allItems++;
	}

	public int getOpenItems() {
		return openItems;
	}

	public void setOpenItems(int openItems) {
		this.openItems = openItems;
	}

	public void incrementOpenItems() {
		openItems++;
	}

	public int getOverDueItems() {
		return overDueItems;
	}

	public void setOverDueItems(int overDueItems) {
		this.overDueItems = overDueItems;
	}

	public void incrementOverDueItems() {
		overDueItems++;
	}

	public int getOverTimeItems() {
		return overTimeItems;
	}

	public void setOverTimeItems(int overTimeItems) {
		this.overTimeItems = overTimeItems;
	}

	public void incrementOverTimeItems() {
		overTimeItems++;
	}

	public int getDelayedItems() {
		return delayedItems;
	}

	public void setDelayedItems(int delayedItems) {
		this.delayedItems = delayedItems;
	}

	public void incrementDelayedItems() {
		delayedItems++;
	}

	public int getPlannedItems() {
		return plannedItems;
	}

	public void setPlannedItems(int plannedItems) {
		this.plannedItems = plannedItems;
	}

	public void incrementPlannedItems() {
		plannedItems++;
	}

	public Integer getTotalPoints() {
		return totalPoints;
	}

	public void setTotalPoints(Integer totalPoints) {
		this.totalPoints = totalPoints;
	}

	/**
	 * A null argument leaves the total unchanged; e.g. null + 5 gives 5, and null + null stays
	 * null.
	 */
	public void addTotalPoints(Integer points) {
		this.totalPoints = sum(this.totalPoints, points);
	}

	public Integer getOpenPoints() {
		return openPoints;
	}

	public void setOpenPoints(Integer openPoints) {
		this.openPoints = openPoints;
	}

	public void addOpenPoints(Integer points) {
		this.openPoints = sum(this.openPoints, points);
	}

	public Long getEstimatedMillis() {
		return estimatedMillis;
	}

	public void setEstimatedMillis(Long estimatedMillis) {
		this.estimatedMillis = estimatedMillis;
	}

	public void addEstimatedMillis(Long millis) {
		this.estimatedMillis = sum(this.estimatedMillis, millis);
	}

	public Long getSpentMillis() {
		return spentMillis;
	}

	public void setSpentMillis(Long spentMillis) {
		this.spentMillis = spentMillis;
	}

	public void addSpentMillis(Long millis) {
		this.spentMillis = sum(this.spentMillis, millis);
	}

	public Long getOverTimeMillis() {
		return overTimeMillis;
	}

	public void setOverTimeMillis(Long overTimeMillis) {
		this.overTimeMillis = overTimeMillis;
	}

	public void addOverTimeMillis(Long millis) {
		this.overTimeMillis = sum(this.overTimeMillis, millis);
	}

	public Long getRemainingMillis() {
		return remainingMillis;
	}

	public void setRemainingMillis(Long remainingMillis) {
		this.remainingMillis = remainingMillis;
	}

	public void addRemainingMillis(Long millis) {
		this.remainingMillis = sum(this.remainingMillis, millis);
	}

	/**
	 * @return the points of the items that are no longer open, or null if there are no points
	 */
	public Integer getClosedPoints() {
		return totalPoints != null ? Integer.valueOf(totalPoints.intValue() - (openPoints != null ? openPoints.intValue() : 0)) : null;
	}

	/**
	 * @return the number of items that are resolved or closed (not open)
	 */
	public int getResolvedAndClosedTrackerItems() {
		// Derived, not stored; e.g. 12 items with 5 open give 7. Setting the counts separately can
		// make this negative.
		return allItems - openItems;
	}

	/**
	 * Adds the other statistics to these; null adds nothing.
	 */
	public void add(TrackerItemStatsDto other) {
		// The int counters and the boxed sums are added with plain arithmetic, which wraps
		// silently on overflow.
		if (other != null) {

			allItems += other.allItems;
			openItems += other.openItems;
			overDueItems += other.overDueItems;
			overTimeItems += other.overTimeItems;
			delayedItems += other.delayedItems;
			plannedItems += other.plannedItems;
			// Each sum goes through sum(), so a null on either side keeps the other value instead
			// of failing on unboxing.
			totalPoints = sum(totalPoints, other.totalPoints);
			openPoints = sum(openPoints, other.openPoints);
			estimatedMillis = sum(estimatedMillis, other.estimatedMillis);
			spentMillis = sum(spentMillis, other.spentMillis);
			overTimeMillis = sum(overTimeMillis, other.overTimeMillis);
			remainingMillis = sum(remainingMillis, other.remainingMillis);
		}
	}

	/** Null-safe sum: null only if both are null. */
	protected static Integer sum(Integer i1, Integer i2) {
		// e.g. sum(3, null) is 3, sum(null, 4) is 4, sum(3, 4) is 7.
		return i1 != null ? (i2 != null ? Integer.valueOf(i1.intValue() + i2.intValue()) : i1) : i2;
	}

	/** Null-safe sum: null only if both are null. */
	protected static Long sum(Long l1, Long l2) {
		return l1 != null ? (l2 != null ? Long.valueOf(l1.longValue() + l2.longValue()) : l1) : l2;
	}

	@Override
	public String toString() {
		// Lists only the counts and points; the other counters and the millis are left out.
		return "all=" + allItems + ", open=" + openItems + ", points=" + totalPoints + ", openPoints=" + openPoints;
	}
}
