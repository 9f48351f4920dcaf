package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * Work of one garbage collector since the previous sample: number of collections and time
 * spent (milliseconds).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GarbageCollectionInfoDto implements BaseDto {

	private String name;
	private long collectionCount;
	/**
	 * Milliseconds, covering the same period as collectionCount.
	 */
	private long collectionTime;
	private Date createdAt;

	public GarbageCollectionInfoDto() {
	}

	/**
	 * Sets only the sample time; name stays null and both counters stay 0 until their setters are
	 * called.
	 */
	public GarbageCollectionInfoDto(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCollectionCount() {
		return collectionCount;
	}

	public void setCollectionCount(long collectionCount) {
		this.collectionCount = collectionCount;
	}

	public long getCollectionTime() {
		return collectionTime;
	}

	public void setCollectionTime(long collectionTime) {
		this.collectionTime = collectionTime;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
