package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.Date;

/**
 * The number of logins on a day.
 */
public class LoginStatsDto implements BaseDto {

	private Date date;
	/**
	 * Null until set; it is not defaulted to 0.
	 */
	private Integer count;

	public LoginStatsDto() {
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}
