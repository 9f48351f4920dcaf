/*
 * Holds one tracker's service desk presentation (title, description, image id, colour code and
 * fields), which ServiceDeskSupport serializes to and from JSON through these getters and setters.
 */
package com.oblavel.codebeamer.controller.servicedesk;

import java.util.Collections;
import java.util.List;

public class TrackerServiceDeskSettings {
	
	private String description;
	private String title;
	private Integer imageId;
	private String colorCode;

	/**
	 * Starts as an immutable empty list, so entries cannot be added until setFields supplies a
	 * list.
	 */
	private List<ServiceDeskField> fields = Collections.emptyList();

	public final String getDescription() {
		return description;
	}
	
	public final String getTitle() {
		return title;
	}

	public final List<ServiceDeskField> getFields() {
		return fields;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setFields(List<ServiceDeskField> fields) {
		this.fields = fields;
	}

	public final Integer getImageId() {
		return imageId;
	}

	public final void setImageId(Integer imageId) {
		this.imageId = imageId;
	}
	
	public String getColorCode() {
		return colorCode;
	}
	
	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}
}
