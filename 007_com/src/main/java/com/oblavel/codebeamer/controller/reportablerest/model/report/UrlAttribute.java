package com.oblavel.codebeamer.controller.reportablerest.model.report;

/**
 * The url where the report engine can load the full work item of a report row.
 */
public class UrlAttribute {

	/**
	 * Stays null until set; each report row starts with an empty one.
	 */
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
