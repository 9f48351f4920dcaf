/*
 * Carries the tracker items a merge reported as merged. The reference is final, but the collection
 * is stored and returned as given, so its contents can still change.
 */
package com.oblavel.codebeamer.controller.review.merge;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Collection;

public class MergeRequestResult {
	private final Collection<TrackerItemDto> successfullyMerged;

	public MergeRequestResult(Collection<TrackerItemDto> successfullyMerged) {
		this.successfullyMerged = successfullyMerged;
	}

	public Collection<TrackerItemDto> getSuccessfullyMerged() {
		return successfullyMerged;
	}
}
