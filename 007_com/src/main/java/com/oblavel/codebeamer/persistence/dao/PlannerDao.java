package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.PlannerMemberStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.PlannerTeamStatisticsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

public interface PlannerDao {

	/**
	 * The element type of teamDto is not constrained by this signature.
	 */
	List<PlannerTeamStatisticsDto> getTeamStatistics(UserDto currentUser, List<?> teamDto);

	List<PlannerMemberStatisticsDto> getMemberStatistics(UserDto currentUser, List<TrackerItemDto> memberDto);

	/**
	 * Return the number of items of a release
	 *
	 * @param currentUser
	 * @param releaseDto
	 */
	Integer getReleaseItemCount(UserDto currentUser, TrackerItemDto releaseDto);

	/**
	 * Gives one combined statistics object for all given members instead of one per member.
	 */
	PlannerMemberStatisticsDto getAggregatedMemberStatistics(UserDto currentUser, List<TrackerItemDto> memberDto);

	List<TrackerItemDto> getColoringItems(UserDto currentUser, List<TrackerItemDto> releaseDto);

}
