package com.oblavel.codebeamer.ui.view.action;

/**
 * A checkbox of the toolbar search box (see menu/toolbar-search-box.vm): its input id, label,
 * title, optional image, submitted value, extra CSS class, and whether it is checked.
 */
public class CheckableInputDto {

	private final String id;
	private final String label;
	private final String title;
	private final String imageUrl;
	private final String value;
	private final String extraClass;
	/**
	 * This is the only field that is not final, so a box can be checked or unchecked after
	 * construction while its id, texts and value stay as built. None of the constructor arguments
	 * is checked for null.
	 */
	private boolean checked;

	public CheckableInputDto(String id, String label, String title, String imageUrl, String value, String extraClass, boolean checked) {
		this.id = id;
		this.label = label;
		this.title = title;
		this.imageUrl = imageUrl;
		this.value = value;
		this.extraClass = extraClass;
		this.checked = checked;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getValue() {
		return value;
	}

	public String getExtraClass() {
		return extraClass;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
