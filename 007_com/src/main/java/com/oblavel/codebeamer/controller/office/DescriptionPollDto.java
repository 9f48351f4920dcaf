package com.oblavel.codebeamer.controller.office;

/**
 * A poll of the office add-in for the description of an item: the item id, the modification
 * time (milliseconds) known by the client and the current description (HTML).
 */
public class DescriptionPollDto {

	private Integer id;
	/**
	 * A primitive long, so a poll that does not set it reads as 0 milliseconds, not null.
	 */
	private long modified;
	private String value;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
