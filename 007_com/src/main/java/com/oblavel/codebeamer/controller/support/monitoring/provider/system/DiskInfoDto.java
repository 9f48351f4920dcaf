/*
 * Carries a free disk space reading with the time it was taken, as a Jackson-mapped bean that
 * skips unknown JSON properties when reading.
 */
package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * DTO class to hold information about disk space usage.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiskInfoDto implements BaseDto {

	/**
	 * Equals 1,073,741,824, which fits in an int. Combine it with a long operand, because an int
	 * product such as 2 * GB exceeds Integer.MAX_VALUE and wraps.
	 */
	public static final int GB = 1024*1024*1024;

	private long freeDiskSpace;

	private Date createdAt;

	public DiskInfoDto() {
	}

	public DiskInfoDto(long freeDiskSpace, Date createdAt) {
		this.freeDiskSpace = freeDiskSpace;
		this.createdAt = createdAt;
	}

	public long getFreeDiskSpace() {
		return freeDiskSpace;
	}

	public void setFreeDiskSpace(long freeDiskSpace) {
		this.freeDiskSpace = freeDiskSpace;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

}
