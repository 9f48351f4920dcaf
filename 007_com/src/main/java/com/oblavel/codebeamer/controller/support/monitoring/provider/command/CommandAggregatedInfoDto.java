/*
 * Carries one interval's command statistics, filled by CommandAggregatedInfoProvider from a
 * drained batch, stored as JSON in a monitoring log and read back by findLogEntries.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * Unknown fields in stored JSON are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandAggregatedInfoDto implements BaseDto {

	/**
	 * Only a strictly longer time replaces it, so ties keep the first command and an empty batch
	 * leaves 0 with null details and request id.
	 */
	private long maxExecutionTime;
	private int executedCommandCount;
	private Integer maxCommandRequestId;
	private String maxCommandDetails;
	private Date createdAt;

	public CommandAggregatedInfoDto() {
	}

	public long getMaxExecutionTime() {
		return maxExecutionTime;
	}

	public void setMaxExecutionTime(long maxExecutionTime) {
		this.maxExecutionTime = maxExecutionTime;
	}

	public int getExecutedCommandCount() {
		return executedCommandCount;
	}

	public void setExecutedCommandCount(int executedCommandCount) {
		this.executedCommandCount = executedCommandCount;
	}

	public Integer getMaxCommandRequestId() {
		return maxCommandRequestId;
	}

	public void setMaxCommandRequestId(Integer maxCommandRequestId) {
		this.maxCommandRequestId = maxCommandRequestId;
	}

	public String getMaxCommandDetails() {
		return maxCommandDetails;
	}

	public void setMaxCommandDetails(String maxCommandDetails) {
		this.maxCommandDetails = maxCommandDetails;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
