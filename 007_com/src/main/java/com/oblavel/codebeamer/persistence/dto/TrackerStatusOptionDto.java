package com.oblavel.codebeamer.persistence.dto;

import java.util.Map;

/**
 * An option of the status field of a tracker, with the CSS class used to show it.
 */
public class TrackerStatusOptionDto extends TrackerChoiceOptionDto {

	/**
	 * Every status option belongs to the status field of its tracker.
	 */
	public static final Integer FIELD_ID = TrackerLayoutLabelDto.STATUS_LABEL_ID;

	private String cssClass;

	public TrackerStatusOptionDto() {
		// Set so that options made here, including those from decode(), belong to the status
		// field.
		setLabelId(FIELD_ID);
	}

	public TrackerStatusOptionDto(TrackerDto tracker, Integer id, String name, Integer offset, int flags) {
		super(tracker, FIELD_ID, id, name, offset, flags);
	}

	public TrackerStatusOptionDto(TrackerStatusOptionDto other) {
		this(other, null);
	}

	/**
	 * A copy of the other option; a null attributes map takes a copy of the other's attributes.
	 */
	public TrackerStatusOptionDto(TrackerChoiceOptionDto other, Map<String, Object> attributes) {
		super(other, attributes);
		// Copying a plain choice option leaves the CSS class null.
		if (other instanceof TrackerStatusOptionDto) {
			this.cssClass = ((TrackerStatusOptionDto) other).cssClass;
		}
	}

	/**
	 * Decodes "name" or "id=name", see {@link TrackerChoiceOptionDto#decode(String)}.
	 */
	public static TrackerStatusOptionDto decode(String definition) {
		// A fresh status option is filled, so the result keeps FIELD_ID as its label id.
		return decode(definition, new TrackerStatusOptionDto());
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}
}
