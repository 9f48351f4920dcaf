package com.oblavel.codebeamer.controller.support.shared;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * The header of a cardboard swimlane built from a tracker item: its name, link, priority, story
 * points and display color.
 */
public class SwimlaneHeaderDto extends NamedDto {

	private final String urlLink;

	private final NamedDto priority;

	private final Integer storyPoints;

	private final String color;

	/**
	 * id and name are passed to NamedDto; the other fields are final and set only here, and any of
	 * them may be null.
	 */
	public SwimlaneHeaderDto(Integer id, String name, String urlLink, NamedDto priority, Integer storyPoints, String color) {
		super(id, name);
		this.urlLink = urlLink;
		this.priority = priority;
		this.storyPoints = storyPoints;
		this.color = color;
	}

	public String getUrlLink() {
		return urlLink;
	}

	public NamedDto getPriority() {
		return priority;
	}

	public Integer getStoryPoints() {
		return storyPoints;
	}

	public String getColor() {
		return color;
	}
}
