package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * A value (option) of a field in a Gantt chart, with the number of items having it.
 */
public class ChartGanttOptionDto implements BaseDto {

	private NamedDto option;
	/**
	 * Boxed, so null until set, unlike a count of 0.
	 */
	private Integer count;

	public ChartGanttOptionDto() {
	}

	public NamedDto getOption() {
		return option;
	}

	public void setOption(NamedDto option) {
		this.option = option;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}
