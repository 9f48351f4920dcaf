package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport.TraceabilityLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.LinkedHashMap;

/**
 * The result of a traceability level after the first: what each item of the previous level points
 * to, and whether the number of items reached the limit.
 */
public class TraceabilityNotInitialLevelResultDto implements BaseDto {

	/**
	 * A LinkedHashMap keeps the order in which the previous level's items were added.
	 */
	private LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto> levelResult;
	private boolean reachLimit;

	public TraceabilityNotInitialLevelResultDto(LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto> levelResult, boolean reachLimit) {
		// The map is stored as given, not copied, so later changes by the caller show through
		// here.
		this.levelResult = levelResult;
		this.reachLimit = reachLimit;
	}

	public LinkedHashMap<VersionReferenceDto, TraceabilityLevelResultDto> getLevelResult() {
		return levelResult;
	}

	public boolean isReachLimit() {
		return reachLimit;
	}
}
