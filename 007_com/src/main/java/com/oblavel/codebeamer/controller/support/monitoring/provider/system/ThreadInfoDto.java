/*
 * Holds a reading of active and available thread counts with its timestamp, as a Jackson bean that
 * ignores unknown properties.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ThreadInfoDto implements BaseDto {

	private int activeThreadCount;
	private int availableThreadCount;
	private Date createdAt;

	public ThreadInfoDto() {
	}

	/**
	 * Both counts are adjacent ints, so passing them swapped still compiles. The first argument
	 * must be the active count, so (12, 188, now) means 12 active and 188 available.
	 */
	public ThreadInfoDto(int activeThreadCount, int availableThreadCount, Date createdAt) {
		this.activeThreadCount = activeThreadCount;
		this.availableThreadCount = availableThreadCount;
		this.createdAt = createdAt;
	}

	public int getActiveThreadCount() {
		return activeThreadCount;
	}

	public void setActiveThreadCount(int activeThreadCount) {
		this.activeThreadCount = activeThreadCount;
	}

	public int getAvailableThreadCount() {
		return availableThreadCount;
	}

	public void setAvailableThreadCount(int availableThreadCount) {
		this.availableThreadCount = availableThreadCount;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

}
