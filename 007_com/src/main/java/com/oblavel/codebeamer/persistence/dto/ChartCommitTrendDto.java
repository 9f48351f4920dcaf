package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.Date;

/**
 * The number of commits on a date, optionally of one user.
 */
public class ChartCommitTrendDto implements BaseDto {

	private Date date;
	/**
	 * Null when the count covers all users.
	 */
	private UserDto user;
	private Long commitCount;

	public ChartCommitTrendDto() {
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Long getCommitCount() {
		return commitCount;
	}

	public void setCommitCount(Long commitCount) {
		this.commitCount = commitCount;
	}
}
