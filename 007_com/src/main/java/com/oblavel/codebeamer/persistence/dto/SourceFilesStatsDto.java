package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The number of source files and their total length (bytes).
 */
public class SourceFilesStatsDto implements BaseDto {

	/**
	 * These are boxed types, so null means not set, as distinct from zero.
	 */
	private Integer files;
	private Long length;

	public Integer getFiles() {
		return files;
	}

	public void setFiles(Integer files) {
		this.files = files;
	}

	public Long getLength() {
		return length;
	}

	public void setLength(Long length) {
		this.length = length;
	}
}
