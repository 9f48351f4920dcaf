package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * {@link PlannerMemberStatisticsDto} for teams
 */
public class PlannerTeamStatisticsDto implements BaseDto {
	/**
	 * Team is held as a tracker item rather than a plain reference, unlike the member statistics.
	 */
	private TrackerItemDto team;
	/**
	 * Boxed, so callers must handle null before doing arithmetic.
	 */
	private Integer storyPoints;
	private Integer itemCount;
	/**
	 * @return the team
	 */
	public TrackerItemDto getTeam() {
		return team;
	}
	/**
	 * @param team the team to set
	 */
	public void setTeam(TrackerItemDto team) {
		this.team = team;
	}
	/**
	 * @return the storyPoints
	 */
	public Integer getStoryPoints() {
		return storyPoints;
	}
	/**
	 * @param storyPoints the storyPoints to set
	 */
	public void setStoryPoints(Integer storyPoints) {
		this.storyPoints = storyPoints;
	}
	/**
	 * @return the itemCount
	 */
	public Integer getItemCount() {
		return itemCount;
	}
	/**
	 * @param itemCount the itemCount to set
	 */
	public void setItemCount(Integer itemCount) {
		this.itemCount = itemCount;
	}
}
