package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The number of change sets (commits) of a repository.
 */
public class ScmChangeSetStatsDto implements BaseDto {

	/**
	 * This is a primitive, so it is 0 until set, never null.
	 */
	private int all;

	public ScmChangeSetStatsDto() {
	}

	public int getAll() {
		return all;
	}

	public void setAll(int all) {
		this.all = all;
	}
}
