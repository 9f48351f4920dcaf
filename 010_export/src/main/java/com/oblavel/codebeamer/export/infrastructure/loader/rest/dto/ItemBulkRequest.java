package com.oblavel.codebeamer.export.infrastructure.loader.rest.dto;

import java.util.List;

/**
 * Body of every bulk callback (items, descriptions, comments, references, associations, history,
 * review and test run statistics); serialized with Gson, so the field names are the JSON names.
 */
public class ItemBulkRequest {

	/**
	 * Fields left unset stay null, and Gson leaves out null fields by default, so they are absent
	 * from the body.
	 */
	private Integer trackerId;
	private Integer baselineId;
	private List<Integer> itemIdList;

	public void setTrackerId(Integer trackerId) {
		this.trackerId = trackerId;
	}

	public void setBaselineId(Integer baselineId) {
		this.baselineId = baselineId;
	}

	public void setItemIdList(List<Integer> itemIdList) {
		this.itemIdList = itemIdList;
	}
}
