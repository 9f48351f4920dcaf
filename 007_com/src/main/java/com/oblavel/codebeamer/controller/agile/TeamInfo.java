/*
 * Carries a team tracker item plus display data for it: level, issue count, color, story points,
 * and whether it is editable or has children. Jackson skips the team property, so serialized
 * output shows the team only through getId rather than as the whole item. Every value except the
 * id is stored exactly as the caller sets it.
 */
package com.oblavel.codebeamer.controller.agile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

/**
 * This class contains the necessary additional information for a team
 */
@JsonIgnoreProperties(value = { "team" })
public class TeamInfo {
	private Integer level;
	private TrackerItemDto team;
	private Integer issueCount;
	private String color;
	private Integer storyPoints;
	private boolean editable;
	private boolean hasChildren;

	public TeamInfo(Integer level, TrackerItemDto team) {
		this.level = level;
		this.team = team;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public TrackerItemDto getTeam() {
		return team;
	}

	public void setTeam(TrackerItemDto team) {
		this.team = team;
	}

	public Integer getIssueCount() {
		return issueCount;
	}

	public void setIssueCount(Integer memberCount) {
		this.issueCount = memberCount;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Integer getStoryPoints() {
		return storyPoints;
	}

	public void setStoryPoints(Integer storyPoints) {
		this.storyPoints = storyPoints;
	}

	/**
	 * @return The ID of the wrapped {@link TrackerItemDto} object.
	 */
	public Integer getId() {
		// Needs a non-null team; with a null team this throws a NullPointerException, during JSON
		// serialization as well.
		return team.getId();
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}
}
