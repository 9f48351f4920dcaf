package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The number of tracker items (all and open) having a value (label) of a field, optionally per
 * status.
 */
public class ChartTrackerItemsByLabelDto implements BaseDto {

	private String labelName;
	private String statusName;
	private Number totalCount;
	private Number openCount;

	public ChartTrackerItemsByLabelDto() {
	}

	public ChartTrackerItemsByLabelDto(String labelName) {
		this.labelName = labelName;
	}

	/**
	 * Groups the entries by their status name, keeping the order of the entries within a group.
	 *
	 * @param sorted whether the groups are ordered by status name, else in order of appearance
	 */
	public static Map<String, List<ChartTrackerItemsByLabelDto>> groupByStatusName(List<ChartTrackerItemsByLabelDto> entries, boolean sorted) {
		// The TreeMap orders names by String.compareTo, which is case sensitive and puts "" first.
		// The LinkedHashMap keeps the order of first appearance.
		Map<String, List<ChartTrackerItemsByLabelDto>> result = sorted ? new TreeMap<String, List<ChartTrackerItemsByLabelDto>>()
				: new LinkedHashMap<String, List<ChartTrackerItemsByLabelDto>>();
		// A null list gives an empty map.
		if (entries != null) {
			for (ChartTrackerItemsByLabelDto entry : entries) {
				// A null status name is grouped under the empty string, which also keeps the
				// TreeMap from throwing on a null key.
				String key = entry.getStatusName() != null ? entry.getStatusName() : "";
				List<ChartTrackerItemsByLabelDto> group = result.get(key);
				if (group == null) {
					result.put(key, group = new ArrayList<ChartTrackerItemsByLabelDto>());
				}
				group.add(entry);
			}
		}
		return result;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	/**
	 * @return the label name, the key of this entry in charts
	 */
	public String getKey() {
		// Returns the same value as getLabelName.
		return labelName;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public int getTotalCount() {
		// A null count reads as 0. intValue truncates a fractional Number, e.g. 2.7 becomes 2.
		return totalCount != null ? totalCount.intValue() : 0;
	}

	public void setTotalCount(Number totalCount) {
		this.totalCount = totalCount;
	}

	public int getOpenCount() {
		return openCount != null ? openCount.intValue() : 0;
	}

	public void setOpenCount(Number openCount) {
		this.openCount = openCount;
	}

	@Override
	public String toString() {
		// E.g. "Bug=12/5" for 12 items with 5 open. A null label prints "null".
		return labelName + "=" + getTotalCount() + "/" + getOpenCount();
	}
}
