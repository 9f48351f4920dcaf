package com.oblavel.codebeamer.controller.support.shared;

/**
 * One option of a select box: its value (id), display name, whether it is selected, and an
 * optional title (tooltip).
 */
public class SelectOptionDto {

	private final String id;

	private final String name;

	private final boolean selected;

	/**
	 * The only mutable field, set after construction.
	 */
	private String title;

	public SelectOptionDto(String id, String name, boolean selected) {
		this.id = id;
		this.name = name;
		this.selected = selected;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// The title is not part of this text.
		return "SelectOptionDto [id=" + id + ", name=" + name + ", selected=" + selected + "]";
	}
}
