package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.Date;

/**
 * The number of events (e.g. logins) of a user, with the time of the last one.
 */
public class EventStatsDto implements BaseDto {

	private UserDto user;
	/**
	 * The time of the last event counted.
	 */
	private Date time;
	/**
	 * Null when not set, not 0.
	 */
	private Integer count;

	public EventStatsDto() {
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}
