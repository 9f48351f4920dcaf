package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import java.util.Date;
import java.util.List;

/**
 * The reads and writes of artifacts on one date.
 */
public class ChartArtifactsTrendDto implements BaseDto {

	private Date date;
	/**
	 * Null until set, not an empty list.
	 */
	private List<ChartArtifactTrendDto> values;

	public ChartArtifactsTrendDto() {
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<ChartArtifactTrendDto> getValues() {
		return values;
	}

	public void setValues(List<ChartArtifactTrendDto> values) {
		this.values = values;
	}
}
