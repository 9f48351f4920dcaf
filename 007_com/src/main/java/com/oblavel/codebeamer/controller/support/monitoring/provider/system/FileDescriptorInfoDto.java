/*
 * Records how many file descriptors were open at a given time, as a JSON bean with unknown
 * properties ignored.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileDescriptorInfoDto implements BaseDto {

	private long openFileDescriptorCount;

	private Date createdAt;

	/**
	 * With no constructor declared, Java supplies an empty one, so these setters are the only way
	 * to fill the object, both for Jackson and for callers.
	 */
	public void setOpenFileDescriptorCount(long openFileDescriptorCount) {
		this.openFileDescriptorCount = openFileDescriptorCount;
	}

	public long getOpenFileDescriptorCount() {
		return openFileDescriptorCount;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getCreatedAt() {
		return createdAt;
	}
}
