/*
 * Holds the filter choices submitted for a document view: the tracker, rating intervals, date
 * ranges, suspected, status and reference options. The filter classes read these lists. isEmpty
 * tells whether any choice is set, treating null entries and empty strings as no choice.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class DocumentViewFilterForm {
	private Integer tracker_id;

	/**
	 * The entries are the intervals defined in AverageRatingFilter.
	 */
	private List<AverageRatingFilter.AverageRatingInterval> ratingFilters;
	
	private List<CardboardDateFilter> dateFilters;
	
	private List<String> suspectedFilters;	
	
	private List<Integer> statusFilters;
	
	private ReferenceFilterOption referenceFilter;

	public Integer getTracker_id() {
		return tracker_id;
	}

	public void setTracker_id(Integer tracker_id) {
		this.tracker_id = tracker_id;
	}

	public List<AverageRatingFilter.AverageRatingInterval> getRatingFilters() {
		return ratingFilters;
	}

	public void setRatingFilters(List<AverageRatingFilter.AverageRatingInterval> ratingFilters) {
		this.ratingFilters = ratingFilters;
	}
	
	public List<CardboardDateFilter> getDateFilters() {
		return dateFilters;
	}

	public void setDateFilters(List<CardboardDateFilter> dateFilters) {
		this.dateFilters = dateFilters;
	}

	public List<String> getSuspectedFilters() {
		return suspectedFilters;
	}

	public void setSuspectedFilters(List<String> suspectedFilters) {
		this.suspectedFilters = suspectedFilters;
	}

	public List<Integer> getStatusFilters() {
		return statusFilters;
	}

	public void setStatusFilters(List<Integer> statusIds) {
		this.statusFilters = statusIds;
	}

	public ReferenceFilterOption getReferenceFilter() {
		return referenceFilter;
	}

	public void setReferenceFilter(ReferenceFilterOption referenceFilter) {
		this.referenceFilter = referenceFilter;
	}
	
	/**
	 * The tracker id is not considered, so a form holding only a tracker id counts as empty. The
	 * reference filter counts as set whenever it is non-null.
	 */
	public boolean isEmpty() {
		return (isCollectionEmpty(getStatusFilters()) && (getReferenceFilter() == null) && isCollectionEmpty(getSuspectedFilters()) && 
				isCollectionEmpty(getDateFilters()) && isCollectionEmpty(getRatingFilters()));
	}
	
	/**
	 * Filtering works on a copy, so the form's own lists are not changed. For example, [null, ""]
	 * counts as empty, while ["", "x"] does not.
	 */
	public boolean isCollectionEmpty(Collection<?> coll) {
		if (coll == null) {
			return true;
		}
		
		List<?> clone = new ArrayList(coll);
		CollectionUtils.filter(clone, new Predicate() {
			
			public boolean evaluate(Object object) {
				// equals("") matches only strings, so a value such as Integer 0 is kept as a real
				// choice.
				return (object != null && !object.equals(""));
			}
		});
		
		return CollectionUtils.isEmpty(clone);
	}
}
