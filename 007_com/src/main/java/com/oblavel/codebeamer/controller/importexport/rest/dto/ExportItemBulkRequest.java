package com.oblavel.codebeamer.controller.importexport.rest.dto;

import java.util.List;

/**
 * Request of the item export REST calls: the tracker, the items (in the order to export) and
 * an optional baseline.
 */
public class ExportItemBulkRequest {

	private Integer trackerId;
	private List<Integer> itemIdList;
	private Integer baselineId;

	public Integer getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public List<Integer> getItemIdList() {
		return itemIdList;
	}

	public void setItemIdList(List<Integer> itemIdList) {
		this.itemIdList = itemIdList;
	}

	public Integer getBaselineId() {
		return baselineId;
	}

	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}

	/**
	 * @return what is wrong with the request, or null if it is valid
	 */
	public String getValidationError() {
		// The checks run in order and only the first failure is reported, so a request missing
		// both the tracker and the items names only the tracker.
		if (trackerId == null) {
			return "trackerId is required";
		}
		if (itemIdList == null || itemIdList.isEmpty()) {
			return "itemIdList must contain at least one item id";
		}
		if (itemIdList.contains(null)) {
			return "itemIdList must not contain null";
		}
		// Duplicate item ids are not rejected here, and baselineId may stay null.
		return null;
	}
}
