/*
 * Bundles the outcome of one query run into a mutable bean: a page of tracker items, optional
 * group rows with a separate total group, an error message, and two query-related strings. Each
 * setter stores the given reference as is, with no checks or copying.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.List;

public class QueriesResult implements BaseDto {

	private PaginatedDtoList<TrackerItemDto> trackerItems;
	/**
	 * A null list marks the result as ungrouped; any non-null list, even an empty one, makes
	 * isGroupped return true.
	 */
	private List<QueriesGroupInfo> groups;
	/**
	 * Stored apart from groups and ignored by isGroupped, so it can be set or left null either
	 * way.
	 */
	private QueriesGroupInfo totalGroup;
	private String errorMessage;
	private String cbQlWithoutAggregates;
	private String aggregates;


	public List<QueriesGroupInfo> getGroups() {
		return groups;
	}

	public void setGroups(List<QueriesGroupInfo> groups) {
		this.groups = groups;
	}

	public PaginatedDtoList<TrackerItemDto> getTrackerItems() {
		return trackerItems;
	}

	public void setTrackerItems(PaginatedDtoList<TrackerItemDto> trackerItems) {
		this.trackerItems = trackerItems;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Depends only on whether groups is null, so calling setGroups(null) makes a result ungrouped
	 * again.
	 */
	public boolean isGroupped() {
		return groups != null;
	}

	/**
	 * @return the cbQlWithoutAggregates
	 */
	public String getCbQlWithoutAggregates() {
		return cbQlWithoutAggregates;
	}

	/**
	 * @param cbQlWithoutAggregates
	 *            the cbQlWithoutAggregates to set
	 */
	public void setCbQlWithoutAggregates(String cbQlWithoutAggregates) {
		this.cbQlWithoutAggregates = cbQlWithoutAggregates;
	}

	/**
	 * @return the aggregates
	 */
	public String getAggregates() {
		return aggregates;
	}

	/**
	 * @param aggregates
	 *            the aggregates to set
	 */
	public void setAggregates(String aggregates) {
		this.aggregates = aggregates;
	}

	/**
	 * @return the totalGroup
	 */
	public QueriesGroupInfo getTotalGroup() {
		return totalGroup;
	}

	/**
	 * @param totalGroup
	 *            the totalGroup to set
	 */
	public void setTotalGroup(QueriesGroupInfo totalGroup) {
		this.totalGroup = totalGroup;
	}

}
