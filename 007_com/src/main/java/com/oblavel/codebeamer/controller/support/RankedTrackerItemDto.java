/*
 * Wraps a tracker item as a read-only item that also carries a fixed rank given at construction.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

public class RankedTrackerItemDto extends ReadOnlyTrackerItemDto {

	private final int rank;

	public RankedTrackerItemDto(TrackerItemDto item, int rank) {
		super(item);

		this.rank = rank;
	}

	public int getRank() {
		return this.rank;
	}
}
