package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Create context for teams and tracker items.
 *
 */
public interface AuxiliaryTeamContextBuilder {

	/**
	 * @param user
	 *            a valid user instance.
	 * @param trackerItems
	 *            a list of tracker items to get team assignment for
	 * @return context about teams for the specified tracker items for the user.
	 */
	AuxiliaryTeamContext build(final UserDto user, List<TrackerItemDto> trackerItems);

}
