package com.oblavel.codebeamer.chatops;

/**
 * One rendered value of a reference or choice field: its name, and the link and title when it
 * refers to an entity.
 */
public class ReferenceFieldInformation {

	/**
	 * url and title stay null for plain values that refer to no entity.
	 */
	private String name;
	private String url;
	private String title;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
