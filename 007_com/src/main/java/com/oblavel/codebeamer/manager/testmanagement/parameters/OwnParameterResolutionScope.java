/*
 * Offers exactly one resolution scope, the tracker item given to the constructor, whatever user
 * asks.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.Iterator;

public class OwnParameterResolutionScope implements IParameterResolutionScopes {
	private TrackerItemDto singleScope;

	public OwnParameterResolutionScope(TrackerItemDto singleScope) {
		this.singleScope = singleScope;
	}

	@Override
	public Iterator<TrackerItemDto> getScopes(UserDto user) {
		// Builds a fresh single-element iterator on each call; the user argument is not used.
		return Arrays.asList(singleScope).iterator();
	}

}
