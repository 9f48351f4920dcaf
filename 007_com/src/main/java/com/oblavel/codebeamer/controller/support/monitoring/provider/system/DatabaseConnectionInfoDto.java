package com.oblavel.codebeamer.controller.support.monitoring.provider.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.Date;

/**
 * Number of active and idle database connections at a time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseConnectionInfoDto implements BaseDto {

	private int active;
	private int idle;
	/**
	 * The time the two counts were taken.
	 */
	private Date createdAt;

	/**
	 * No-argument constructor lets Jackson create the object and fill it through setters; unknown
	 * JSON properties are ignored.
	 */
	public DatabaseConnectionInfoDto() {
	}

	public DatabaseConnectionInfoDto(int active, int idle, Date createdAt) {
		this.active = active;
		this.idle = idle;
		this.createdAt = createdAt;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getIdle() {
		return idle;
	}

	public void setIdle(int idle) {
		this.idle = idle;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
