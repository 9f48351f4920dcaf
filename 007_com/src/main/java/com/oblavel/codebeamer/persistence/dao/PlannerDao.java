package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.PlannerMemberStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.PlannerTeamStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

public interface PlannerDao {

	/**
	 * The element type of releases is not constrained by this signature.
	 */
	List<PlannerTeamStatisticsDto> getTeamStatistics(UserDto currentUser, List<?> releases);

	List<PlannerMemberStatisticsDto> getMemberStatistics(UserDto currentUser, List<TrackerItemDto> releases);

	/**
	 * Return the number of items of a release
	 *
	 * @param currentUser
	 * @param releaseDto
	 */
	Integer getReleaseItemCount(UserDto currentUser, TrackerItemDto releaseDto);

	/**
	 * Gives one combined statistics object for the members of all given releases instead of one per member.
	 */
	PlannerMemberStatisticsDto getAggregatedMemberStatistics(UserDto currentUser, List<TrackerItemDto> releases);

	List<TrackerItemDto> getColoringItems(UserDto currentUser, List<TrackerItemDto> releases);

}
