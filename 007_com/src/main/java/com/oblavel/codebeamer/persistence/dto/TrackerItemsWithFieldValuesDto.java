package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import java.util.List;
import java.util.Map;

/**
 * Tracker items found by a query, with the number of items per field value (statistic).
 */
public class TrackerItemsWithFieldValuesDto implements BaseDto {

	/**
	 * Both stay null until set; no empty defaults are created.
	 */
	private List<ReferenceDto<TrackerItemDto>> items;
	/**
	 * Keyed and valued by Integer; the values are the item counts of the statistic.
	 */
	private Map<Integer, Integer> statistic;

	public TrackerItemsWithFieldValuesDto() {
	}

	public List<ReferenceDto<TrackerItemDto>> getItems() {
		return items;
	}

	public void setItems(List<ReferenceDto<TrackerItemDto>> items) {
		this.items = items;
	}

	public Map<Integer, Integer> getStatistic() {
		return statistic;
	}

	public void setStatistic(Map<Integer, Integer> statistic) {
		this.statistic = statistic;
	}
}
