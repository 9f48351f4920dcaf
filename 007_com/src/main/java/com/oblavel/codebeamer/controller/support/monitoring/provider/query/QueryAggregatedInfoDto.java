/*
 * Holds one aggregate of executed queries for a monitoring interval: how many ran, how many were
 * flagged slow, and the text and time of the longest one. The aggregate provider fills it in and
 * writes it to JSON. Unknown properties are ignored, so stored JSON with extra fields can still be
 * read back.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryAggregatedInfoDto implements BaseDto {

	private int queryCount = 0;
	
	private long maxQueryTime;
	
	private String maxQuery;
	
	private Date createdAt = new Date();
	
	private int slowQueryCount;

	public int getQueryCount() {
		return queryCount;
	}

	public void setQueryCount(int queryCount) {
		this.queryCount = queryCount;
	}

	public long getMaxQueryTime() {
		return maxQueryTime;
	}

	public void setMaxQueryTime(long maxQueryTime) {
		this.maxQueryTime = maxQueryTime;
	}

	public String getMaxQuery() {
		return maxQuery;
	}

	public void setMaxQuery(String maxQuery) {
		this.maxQuery = maxQuery;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public int getSlowQueryCount() {
		return slowQueryCount;
	}

	public void setSlowQueryCount(int slowQueryCount) {
		this.slowQueryCount = slowQueryCount;
	}
}
