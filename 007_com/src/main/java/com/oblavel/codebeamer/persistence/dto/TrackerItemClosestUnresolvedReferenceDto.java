/*
 * Plain holder pairing an item id with its closest-unresolved distance. Both values are nullable
 * Integers, and nothing here computes or checks them.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

public class TrackerItemClosestUnresolvedReferenceDto implements BaseDto {

	private Integer itemId;

	private Integer closestUnresolvedDistance;

	public TrackerItemClosestUnresolvedReferenceDto() {}

	public TrackerItemClosestUnresolvedReferenceDto(Integer itemId, Integer closestUnresolvedDistance) {
		this.itemId = itemId;
		this.closestUnresolvedDistance = closestUnresolvedDistance;
	}

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public Integer getClosestUnresolvedDistance() {
		return closestUnresolvedDistance;
	}

	public void setClosestUnresolvedDistance(Integer closestUnresolvedDistance) {
		this.closestUnresolvedDistance = closestUnresolvedDistance;
	}
}
