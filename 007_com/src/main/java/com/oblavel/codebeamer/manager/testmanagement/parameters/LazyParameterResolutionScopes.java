/*
 * Supplies container scopes from a list that subclasses return from getContainerTestSets, fetched
 * only on first use of each returned iterator. The user argument is not used.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.google.common.collect.ForwardingIterator;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Iterator;
import java.util.List;

public abstract class LazyParameterResolutionScopes implements IParameterResolutionScopes {

	@Override
	public Iterator<TrackerItemDto> getScopes(UserDto _user) {
		return new ForwardingIterator<TrackerItemDto>() {
			private Iterator<TrackerItemDto> it;

			@Override
			protected Iterator<TrackerItemDto> delegate() {
				// The list is fetched once per iterator on the first call; a null list causes a
				// NullPointerException here.
				if (it == null) {
					List<TrackerItemDto> containerTestSets = getContainerTestSets();
					it = containerTestSets.iterator();
				}
				return it;
			}

		};
	}

	public abstract List<TrackerItemDto> getContainerTestSets();

}
