package com.oblavel.codebeamer.controller.agile;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.List;

/**
 * Complex form for cardboard view.
 *
 */
public class CardboardForm {

	private TrackerItemDto release;

	private List<Integer> roleIds;

	private List<Integer> userIds;

	private List<Integer> typeIds;

	/**
	 * Domain or severity-level names used to filter cards.
	 */
	private List<String> domains;

	/**
	 * The modified-in time-span filter, passed unchanged to the issue filter.
	 */
	private String modifiedIn;

	/**
	 * This is the ID of the grouping field as sent in the request parameter. It may be null or
	 * blank, which means no swimlanes.
	 */
	private String swimlanes;

	private TrackerLayoutLabelDto groupByField;

	public TrackerItemDto getRelease() {
		return release;
	}

	public void setRelease(TrackerItemDto release) {
		this.release = release;
	}

	public List<Integer> getRoleIds() {
		return roleIds;
	}

	public void setRoleIds(List<Integer> roleIds) {
		this.roleIds = roleIds;
	}

	/**
	 * @return the userIds
	 */
	public final List<Integer> getUserIds() {
		return userIds;
	}

	/**
	 * @param userIds the userIds list to set
	 */
	public final void setUserIds(List<Integer> userIds) {
		this.userIds = userIds;
	}

	/**
	 * @return the typeIds
	 */
	public final List<Integer> getTypeIds() {
		return typeIds;
	}

	/**
	 * @param typeIds the typeIds to set
	 */
	public final void setTypeIds(List<Integer> typeIds) {
		this.typeIds = typeIds;
	}

	/**
	 * @return the domains
	 */
	public final List<String> getDomains() {
		return domains;
	}

	/**
	 * @param domains the domains to set
	 */
	public final void setDomains(List<String> domains) {
		this.domains = domains;
	}

	/**
	 * @return the modifiedIn
	 */
	public final String getModifiedIn() {
		return modifiedIn;
	}

	/**
	 * @param modifiedIn the modifiedIn to set
	 */
	public final void setModifiedIn(String modifiedIn) {
		this.modifiedIn = modifiedIn;
	}

	/**
	 * @return the swimlanes
	 */
	public final String getSwimlanes() {
		return swimlanes;
	}

	/**
	 * @param swimlanes the swimlanes to set
	 */
	public final void setSwimlanes(String swimlanes) {
		this.swimlanes = swimlanes;
	}

	/**
	 * @return the groupByField
	 */
	public TrackerLayoutLabelDto getGroupByField() {
		return groupByField;
	}

	/**
	 * @param groupByField the groupByField to set
	 */
	public void setGroupByField(TrackerLayoutLabelDto groupByField) {
		this.groupByField = groupByField;
	}

}
