package com.oblavel.codebeamer.persistence.dto;

import com.google.common.base.MoreObjects;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Object rating stats containing number of ratings and total rating
 */
public class ObjectRatingStatsDto extends ReferenceDto<ReferableDto> {
	/** number of ratings */
	private long numberOfRatings;

	/** total rating */
	private long ratingTotal;

	/** rating distribution - SortedSet<Distribution> */
	private SortedSet<Distribution> ratingDistribution = new TreeSet<Distribution>();


	/**
	 * Deprecated aliases that forward to the inherited reference accessors.
	 */
	@Deprecated
	public Integer getEntityTypeId() {
		return getTypeId();
	}
	@Deprecated
	public Integer getEntityId() {
		return getId();
	}
	@Deprecated
	public Object getReferencedObject() {
		return getDto();
	}

	/**
	 * get number of ratings
	 */
	public long getNumberOfRatings() {
		return numberOfRatings;
	}

	public void setNumberOfRatings(long numberOfRatings) {
		this.numberOfRatings = numberOfRatings;
	}

	/**
	 * get total rating
	 */
	public long getRatingTotal() {
		return ratingTotal;
	}

	public void setRatingTotal(long totalRating) {
		this.ratingTotal = totalRating;
	}

	/**
	 * Number of votes with particular rate
	 */
	public static class Distribution implements Comparable<Distribution> {
		public Integer rate;
		public Integer count;

		/** sort by rate */
		public int compareTo(Distribution o) {
			return rate.compareTo(o.rate);
		}

		public String toString() {
			return MoreObjects.toStringHelper(this).add("rate", rate).add("count", count).toString();
		}
	}

	public SortedSet<Distribution> getRatingDistribution() {
		return ratingDistribution;
	}

	/**
	 * Replacing the distribution also recomputes the count and total, so they always match the new
	 * set.
	 */
	public void setRatingDistribution(SortedSet<Distribution> ratingDistribution) {
		this.ratingDistribution = ratingDistribution;
		updateStatsFromDistribution();
	}

	/**
	 * Rebuilds both totals from the distribution, discarding values set through the setters; a
	 * null distribution leaves both at zero.
	 */
	public void updateStatsFromDistribution() {
		numberOfRatings = 0;
		ratingTotal = 0;
		if (ratingDistribution != null) {
			for (Distribution d : ratingDistribution) {
				// A null count or rate here throws NullPointerException on unboxing; the sum is
				// taken in long, so large counts do not overflow int.
				numberOfRatings += d.count;
				ratingTotal += d.rate * d.count;
			}
		}
	}

	/**
	 * Calculate the average rating.
	 * @return the average rating rounded to a tenth, or 0 if there are no ratings
	 */
	public double getAverageRating() {
		if (numberOfRatings == 0) {
			return 0.;
		}
		double avg = (double)ratingTotal / (double)numberOfRatings;
        // Rounds to one decimal place, e.g. total 13 over 3 ratings is 4.333..., times 10 is
        // 43.33, rounded to 43, giving 4.3.
        avg = Math.round(avg * 10) / 10.0;
        return avg;
	}

	public String toString() {
		return "ObjectRatingStatsDto[" + super.toString() + ", averageRating=" + getAverageRating() + ", numberOfRatings=" + numberOfRatings + "]";
	}

}
