package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * A command running in the database: its id, for how many seconds it runs and what it does.
 */
public class SqlProcessListDto implements BaseDto {

	private Long id;
	/**
	 * This is boxed, so a missing value stays null instead of 0. Per the class comment it counts
	 * seconds.
	 */
	private Integer time;
	private String info;

	public SqlProcessListDto() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getTime() {
		return time;
	}

	public void setTime(Integer time) {
		this.time = time;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
