package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

/**
 * {@link PlannerTeamStatisticsDto} for members
 */
public class PlannerMemberStatisticsDto  implements BaseDto {

	/**
	 * Member whose items and story points are counted; both counts may be null when unset.
	 */
	private ReferenceDto member;
	/**
	 * Boxed so an absent count can stay null rather than default to zero.
	 */
	private Integer itemCount;
	private Integer storyPoints;
	/**
	 * @return the member
	 */
	public ReferenceDto getMember() {
		return member;
	}
	/**
	 * @param member the member to set
	 */
	public void setMember(ReferenceDto member) {
		this.member = member;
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
}
